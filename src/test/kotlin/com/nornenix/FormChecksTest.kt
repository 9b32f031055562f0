/*
 * Checks validation order on both screens. Add money refuses, in turn, a missing Aadhaar number, a
 * nine-digit mobile number and device position 0. Confirm refuses either unchecked consent. The
 * amount checks (empty, then zero) and finally the missing bank are run on the AEPS screen only.
 * Each refusal must show its message and start no activity for result.
 */
package com.nornenix

import android.app.Activity
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FormChecksTest : Harness() {
    /** The button shows the message and starts no RD service request. */
    private fun Activity.refuses(button: Int, expected: String) {
        click(button)
        assertEquals(expected, message())
        // No activity for result means no RD request was started for this press.
        assertNull(shadowOf(this).nextStartedActivityForResult)
    }

    @Test
    fun bothScreensRefuseAnIncompleteForm() {
        for (screenClass in listOf(NPAeps::class.java, NPAdharpay::class.java)) {
            val screen = open(screenClass)
            screen.refuses(R.id.npaepsaddmoney_btn, screen.getString(R.string.plsenteraaharno))
            // A nine-digit mobile number with device 0 is refused for the mobile number, so that
            // check comes before the device check.
            screen.customer(mobile = "987654321", device = 0)
            screen.refuses(R.id.npaepsaddmoney_btn, screen.getString(R.string.plsentermobileno))
            screen.customer(device = 0)
            screen.refuses(R.id.npaepsaddmoney_btn, "Please Select Device Type")
            screen.customer()
            screen.proceed()
            for ((box, expected) in listOf(R.id.chkAgentConsent to "Please Accept Agent Consent.", R.id.chkCustomerConsent to "Please Accept Customer Consent.")) {
                // Each consent is unchecked alone and rechecked before the next, so each refusal
                // names exactly one box.
                screen.findViewById<CheckBox>(box).isChecked = false
                screen.refuses(R.id.buttonConfirm, expected)
                screen.findViewById<CheckBox>(box).isChecked = true
            }
        }
        val screen = open(NPAeps::class.java)
        screen.customer()
        screen.proceed()
        // No bank is picked here, yet both amount messages come first, so amount checks precede
        // the bank check.
        screen.refuses(R.id.buttonConfirm, screen.getString(R.string.npplsenteramnt))
        screen.type(R.id.npet_walletamount, "0")
        screen.refuses(R.id.buttonConfirm, screen.getString(R.string.npplsentercrectamnt))
        screen.type(R.id.npet_walletamount, "100")
        screen.refuses(R.id.buttonConfirm, "Please Select Bank")
    }
}
