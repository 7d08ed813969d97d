/*
 * Certificate holding a nullable token, built on BaseCert with the TOKEN_CERT type; with() is a
 * static factory for Java callers.
 */
package com.bytedance.bpea.cert.token

import com.bytedance.bpea.basics.CertType
import certbase.BaseCert

data class TokenCert(val token: String?) :
    BaseCert(token, CertType.TOKEN_CERT.type) {
    companion object {
        @JvmStatic
        fun with(token: String): TokenCert {
            return TokenCert(token)
        }
    }
}
