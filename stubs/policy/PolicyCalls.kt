/*
 * Stand-in for the privacy-policy call wrappers (BPEA), which no registry serves: each checks its
 * certificate and then makes the guarded system call.
 */
package policy

import android.hardware.Sensor
import android.hardware.SensorManager
import android.telephony.TelephonyManager
import com.bytedance.bpea.basics.Cert
import qk.ValidationContext

class NetworkTypeCall(private val telephony: TelephonyManager, private val cert: Cert) {
    @Suppress("DEPRECATION", "MissingPermission")
    fun invoke(): Any {
        cert.validate(ValidationContext("network_type"))
        return telephony.networkType
    }
}

class SensorListCall(private val sensors: SensorManager, private val cert: Cert) {
    fun invoke(): List<Sensor> {
        cert.validate(ValidationContext("sensor_list"))
        return sensors.getSensorList(Sensor.TYPE_ALL)
    }
}
