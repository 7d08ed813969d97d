package certbase

import com.bytedance.bpea.basics.Cert
import org.json.JSONObject
import qk.CertException
import qk.ValidationContext

/** A certificate of a type with its token; it is valid while the token is not empty. */
open class BaseCert(private val token: String?, private val type: Int) : Cert {
    override fun certType(): Int = type

    override fun certToken(): String = token.orEmpty()

    override fun validate(context: ValidationContext) {
        if (token.isNullOrEmpty()) throw CertException("empty token for ${context.operation}")
    }

    override fun toJSON(): JSONObject = JSONObject().put("certType", type).put("certToken", token)
}
