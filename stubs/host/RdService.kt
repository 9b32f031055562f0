/*
 * Stand-in for an RD service app on a fingerprint device: turns the INFO intent into
 * RD_SERVICE_INFO and DEVICE_INFO, and the CAPTURE intent into PID_DATA built from its
 * PID_OPTIONS. `ready = false` answers NOTREADY; `captureOk = false` answers a failed capture.
 * Under Robolectric the caller delivers the answer with shadowOf(activity).receiveResult(...).
 */
package host

import android.content.Intent
import java.util.Base64

class RdService(var ready: Boolean = true, var captureOk: Boolean = true) {
    private val serial = "STANDIN0001"

    /** The answer to a request started with startActivityForResult, as a chooser or not. */
    fun answer(request: Intent): Intent {
        @Suppress("DEPRECATION")
        val asked = request.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: request
        val deviceInfo = { additional: String ->
            "<DeviceInfo dpId=\"STANDIN\" rdsId=\"${asked.`package`}\" rdsVer=\"1.0\" dc=\"$serial\" mi=\"FP-1\">" +
                "<additional_info>$additional</additional_info></DeviceInfo>"
        }
        return when (asked.action) {
            "in.gov.uidai.rdservice.fp.INFO" -> Intent()
                .putExtra("RD_SERVICE_INFO", "<RDService status=\"${if (ready) "READY" else "NOTREADY"}\" info=\"${asked.`package`}\">" +
                    "<Interface id=\"CAPTURE\" path=\"in.gov.uidai.rdservice.fp.CAPTURE\"/></RDService>")
                .putExtra("DEVICE_INFO", deviceInfo("<Param name=\"srno\" value=\"$serial\"/>"))
            "in.gov.uidai.rdservice.fp.CAPTURE" -> {
                val options = asked.getStringExtra("PID_OPTIONS") ?: ""
                val opt = { name: String -> Regex("$name=\"([^\"]*)\"").find(options)?.groupValues?.get(1) ?: "" }
                val custOpts = options.substringAfter("<CustOpts>", "").substringBefore("</CustOpts>")
                // Unlike a real RD service, which puts an encrypted session key, HMAC and
                // biometric block here, these fields are only Base64 of plain text, and Data also
                // carries nanoTime, so two captures differ.
                val pid = if (captureOk) {
                    "<PidData><Resp errCode=\"0\" errInfo=\"Capture Success\" fCount=\"${opt("fCount")}\" fType=\"${opt("fType")}\" nmPoints=\"32\" qScore=\"80\"/>" +
                        deviceInfo(custOpts) + "<Skey ci=\"20250101\">${encode(serial)}</Skey><Hmac>${encode(options)}</Hmac>" +
                        "<Data type=\"X\">${encode(options + System.nanoTime())}</Data></PidData>"
                } else {
                    "<PidData><Resp errCode=\"700\" errInfo=\"Capture timed out\" fCount=\"0\" fType=\"${opt("fType")}\"/></PidData>"
                }
                Intent().putExtra("PID_DATA", pid)
            }
            else -> Intent()
        }
    }

    private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
}
