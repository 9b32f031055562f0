/*
 * Base activity for the screens. onCreate loads the caller's session into AepsSession, and
 * showAlert and the progress dialog give feedback. callService sends a POST whose SSNID and ASKEY
 * come from AepsSession at send time, with the caller's body as CData. The reply handler always
 * dismisses the progress dialog first. It then either hands a parsed JSON object to the callback
 * or shows the raw text or error in an alert, so the callback runs only for a JSON object reply.
 */
package com.nornenix

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import c.b.a_2
import c.b.c.e_2
import c.b.g.p
import c.c.a.a.c_2

import com.nornenix.callbacks.ApiCallback
import com.nornenix.data.AepsSession

import org.json.JSONException
import org.json.JSONObject

/**
 * Base of the screens: takes a caller's session from the launching Intent, shows alerts and the
 * progress dialog, and posts requests to the gateway's app service.
 */
open class MainActivity : AppCompatActivity() {
    /**
     * Holds the STMSG of the last JSON reply. It starts empty, so getResultMessage returns ""
     * before any reply. A failed request or a non-JSON reply leaves the previous value in place.
     */
    private var resultMessage = ""
    /**
     * Null until the first showProgressDialog. Each call replaces it, so dismissProgressDialog
     * reaches only the latest dialog and does nothing before any was shown.
     */
    private var progress: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        // The session is loaded only when SSNID is present. An Intent without it, such as the home
        // page's, leaves whatever AepsSession already holds.
        if (extras != null && extras.containsKey("SSNID")) {
            AepsSession.load(extras)
        }
    }

    /**
     * The title always comes from AepsSession.getAppTitle, so a caller's AppTitle extra names
     * every alert, and "AEPS" stands when none was given.
     */
    fun showAlert(context: Context, message: String, iconRes: Int) {
        val builder = c_2(context)
        builder.m(AepsSession.getAppTitle())
        builder.k(message)
        builder.h(R.color.dialogInfoBackgroundColor)
        builder.j(iconRes, R.color.white)
        builder.g(true)
        builder.u(getString(R.string.dialog_ok_button))
        builder.w(R.color.dialogInfoBackgroundColor)
        builder.v(R.color.white)
        builder.t {
        }
        builder.n()
    }

    open fun showProgressDialog(context: Context) {
        // Indeterminate, with no title or message, and not cancelable by the user, so it stays
        // until dismissProgressDialog runs; screens may override both.
        progress = ProgressDialog.show(context, null, null, true, false)
    }

    open fun dismissProgressDialog() {
        progress?.dismiss()
    }

    /**
     * POSTs body as CData, with the session, to the gateway's service/method. A JSON object reply
     * keeps its STMSG as the result message and goes to callback; anything else is shown.
     */
    fun callService(body: String, method: String, service: String, activity: MainActivity, callback: ApiCallback) {
        // The passed activity's own dialog methods are used both here and in the reply handler, so
        // the same activity opens and dismisses the dialog and its overrides apply.
        activity.showProgressDialog(activity)
        // service and method are inserted as raw path segments. For example, AppService.asmx and
        // NPWA_SessionClose give the path /NPWAPI/AppService.asmx/NPWA_SessionClose.
        val request = a_2.b("https://api.rechargeservice.example/NPWAPI/$service/$method")
        request.y(e_2.MEDIUM)
        // Read at send time, so a later AepsSession.load changes what the next request carries.
        request.t("SSNID", AepsSession.getSessionId())
        request.t("ASKEY", AepsSession.getAuthKey())
        request.t("CData", body)
        request.v().p(object : p {
            override fun a(error: c.b.e.a_2) {
                // On failure only the alert appears: the callback never runs and the stored result
                // message stays as it was.
                activity.dismissProgressDialog()
                showAlert(activity, error.c(), R.drawable.nperror)
            }

            override fun b(sRresponse: String) {
                activity.dismissProgressDialog()
                // A reply that isn't a JSON object, including a JSON array or plain text, throws
                // here and is shown as it came instead of reaching the callback.
                val json = try {
                    JSONObject(sRresponse)
                } catch (e: JSONException) {
                    showAlert(activity, sRresponse, R.drawable.nperror)
                    return
                }
                // optString gives "" when STMSG is absent. When STMSG holds a nested object, such
                // as a receipt record, it gives that object's JSON text.
                resultMessage = json.optString("STMSG")
                callback.onResponse(json)
            }
        })
    }

    fun getResultMessage(): String = resultMessage
}
