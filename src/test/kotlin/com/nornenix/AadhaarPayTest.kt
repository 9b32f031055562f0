/*
 * Runs an Aadhaar Pay end to end against the test gateway. A 700 payment answered Yes prints one
 * receipt and hides the bank section. A second 300 payment answered No still debits the account,
 * prints nothing and clears the form.
 */
package com.nornenix

import android.app.AlertDialog
import android.widget.EditText
import host.PrintingPrintManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AadhaarPayTest : Harness() {
    @Test
    fun paymentPrintsOnYesAndResetsWithoutReceiptOnNo() {
        val screen = readyForm(NPAdharpay::class.java, amount = "700", uid = "333344445555")
        screen.confirmAndCapture()
        assertEquals("Aadhaar Pay of Rs. 700.00 successful.\n DO you want reciept ?", replyMessage())
        press(AlertDialog.BUTTON_POSITIVE)
        val receipt = printed()
        assertTrue(receipt.html.contains("Aadhaar Pay"))
        // The opening 10000 less 700 gives 9300.00 on the receipt.
        assertTrue(receipt.html.contains("9300.00"))
        assertFalse(screen.shown(R.id.llbank))

        screen.customer(uid = "333344445555")
        screen.proceed()
        screen.pickBank(0)
        screen.type(R.id.npet_walletamount, "300")
        screen.confirmAndCapture()
        replyMessage()
        press(AlertDialog.BUTTON_NEGATIVE)
        // 10000 - 700 - 300 = 9000, so declining the receipt skips only the printing, not the
        // debit.
        assertEquals(9000.0, gateway.balanceOf("333344445555"), 0.0)
        // Still one job: the first receipt, since No printed nothing.
        assertEquals(1, PrintingPrintManager.jobs.size)
        assertEquals("", screen.findViewById<EditText>(R.id.npet_uid).text.toString())
        assertFalse(screen.shown(R.id.buttonConfirm))
    }
}
