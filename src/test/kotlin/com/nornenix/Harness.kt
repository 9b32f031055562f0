/*
 * Base of the screen tests: one gateway per test class, whose URL goes into aeps.gateway, and a
 * fresh session before every test. The helpers follow the screens' order: open, customer, proceed,
 * pickBank, an amount, then confirmAndCapture, which needs two RD answers and an OK. Dialog
 * helpers always read the latest dialog Robolectric recorded.
 */
package com.nornenix

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.nornenix.data.AepsSession
import host.Gateway
import host.PrintingPrintManager
import host.RdService
import host.callerIntent
import host.waitFor
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Screens driven as an agent would, against the gateway stand-in started once per test class. */
abstract class Harness {
    /**
     * Built per test instance; JUnit creates one instance per test method, so settings changed on
     * rd don't carry into the next test.
     */
    val rd = RdService()
    var session = ""

    @Before
    fun newSession() {
        // An empty Bundle gives every field its default, clearing any session an earlier test
        // loaded into the process-wide AepsSession.
        AepsSession.load(Bundle())
        PrintingPrintManager.jobs.clear()
        // nanoTime makes each test's session id differ, so a session closed by one test isn't
        // reused by another.
        session = "S" + System.nanoTime()
        // Opened with key "KEY", which callerIntent is given too, so the gateway accepts the
        // screen's requests.
        gateway.openSession(session, "KEY", "Demo Agent")
    }

    fun <T : Activity> open(screen: Class<T>, intent: Intent = callerIntent(session, "KEY")): T {
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // open returns only once the bank field has an adapter, so pickBank can be called straight
        // away.
        waitFor { activity.findViewById<AutoCompleteTextView>(R.id.bankList).adapter != null }
        return activity
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) {
        findViewById<TextView>(id).performClick()
        waitFor { true }
    }

    fun Activity.shown(id: Int) = findViewById<View>(id).isShown

    /** Aadhaar number, mobile number and device, as typed and chosen on the form. */
    fun Activity.customer(uid: String = "123456789012", mobile: String = "9876543210", device: Int? = 1) {
        type(R.id.npet_uid, uid)
        type(R.id.npet_mobile, mobile)
        device?.let { findViewById<Spinner>(R.id.npserviceOption).setSelection(it) }
        waitFor { true }
    }

    fun Activity.pickBank(position: Int) {
        val field = findViewById<AutoCompleteTextView>(R.id.bankList)
        // Calls the item listener directly with no parent or view, so this works only while that
        // listener goes by position alone.
        field.onItemClickListener.onItemClick(null, null, position, position.toLong())
    }

    /** The RD service answers the request the screen started last. */
    fun Activity.answerRd(resultCode: Int = Activity.RESULT_OK) {
        val started = shadowOf(this).nextStartedActivityForResult
        // Robolectric recorded the intent started for a result; receiveResult delivers rd's answer
        // for that intent back to the screen with the given result code.
        shadowOf(this).receiveResult(started.intent, resultCode, rd.answer(started.intent))
        waitFor { true }
    }

    /** A screen with the customer, device, the first bank and an amount filled in. */
    fun <T : Activity> readyForm(screen: Class<T>, amount: String = "500", uid: String = "123456789012"): T {
        val activity = open(screen)
        activity.customer(uid = uid)
        activity.proceed()
        activity.pickBank(0)
        activity.type(R.id.npet_walletamount, amount)
        return activity
    }

    /** Add money, device answer, then the form is shown. */
    fun Activity.proceed() {
        click(R.id.npaepsaddmoney_btn)
        answerRd()
    }

    /** Confirm, device info, fingerprint capture, OK on the confirmation: the transaction is sent. */
    fun Activity.confirmAndCapture() {
        click(R.id.buttonConfirm)
        answerRd()
        answerRd()
        press(AlertDialog.BUTTON_POSITIVE)
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun message(): String = shadowOf(dialog()).message.toString()

    /** Waits for a dialog other than the progress dialog, then returns its message. */
    fun replyMessage(): String {
        // The progress dialog is skipped because callService shows one before the reply arrives,
        // and it would otherwise be read as the answer.
        waitFor { ShadowDialog.getLatestDialog().let { it.isShowing && it !is android.app.ProgressDialog } }
        return message()
    }

    fun press(button: Int) {
        dialog().getButton(button).performClick()
        waitFor { true }
    }

    fun printed(): PrintingPrintManager.Job {
        waitFor { PrintingPrintManager.jobs.isNotEmpty() }
        // single() fails when more than one job was printed, so a test reaching here must have
        // printed exactly one.
        return PrintingPrintManager.jobs.single()
    }

    companion object {
        lateinit var gateway: Gateway

        @BeforeClass
        @JvmStatic
        fun startGateway() {
            // Started once per class, so balances and records carry across its tests: a debit in
            // one test is seen by a later test on the same Aadhaar number.
            gateway = Gateway()
            System.setProperty("aeps.gateway", gateway.url)
        }

        @AfterClass
        @JvmStatic
        fun stopGateway() = gateway.close()
    }
}
