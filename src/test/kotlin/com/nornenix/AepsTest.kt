/*
 * Drives the AEPS screen through the harness for each transaction type and checks the dialogs, the
 * printed receipt and the gateway's balances. Positions 0, 1 and 2 of sp_trntype are used as cash
 * withdrawal, balance enquiry and mini statement, as the gateway's replies confirm. Each test
 * starts with a fresh session from the harness's @Before and a newly opened screen.
 */
package com.nornenix

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import host.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AepsTest : Harness() {
    @Test
    fun cashWithdrawalDebitsAndPrintsTheReceipt() {
        val screen = open(NPAeps::class.java)
        screen.customer(uid = "111122223333")
        screen.proceed()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llbank).visibility)
        // Position 1 is the second bank of the gateway's list, whose name the receipt must then
        // show.
        screen.pickBank(1)
        // The fivehundred shortcut fills 500, so the opening 10000 less 500 leaves 9500.
        screen.click(R.id.fivehundred)
        screen.confirmAndCapture()
        // replyMessage waits for the reply dialog and also serves as the failure text; message
        // then reads that same dialog.
        assertTrue(replyMessage(), message().startsWith("Cash withdrawal of Rs. 500.00 successful"))
        assertEquals(9500.0, gateway.balanceOf("111122223333"), 0.0)
        press(AlertDialog.BUTTON_POSITIVE)
        val receipt = printed()
        assertEquals("Document", receipt.name)
        assertTrue(receipt.html.contains("Sample Gramin Bank"))
        // The receipt masks the Aadhaar number to eight X followed by its last four digits, here
        // 3333.
        assertTrue(receipt.html.contains("XXXXXXXX3333"))
        assertTrue(receipt.html.contains("9500.00"))
        // After a printed withdrawal the confirm button hides and the Aadhaar field empties, so
        // the form is reset.
        assertFalse(screen.shown(R.id.buttonConfirm))
        assertEquals("", screen.findViewById<EditText>(R.id.npet_uid).text.toString())
    }

    @Test
    fun balanceEnquiryNeedsNoAmountAndKeepsTheForm() {
        val screen = open(NPAeps::class.java)
        screen.customer(uid = "222233334444")
        screen.proceed()
        screen.findViewById<Spinner>(R.id.sp_trntype).setSelection(1)
        screen.pickBank(0)
        waitFor { true }
        // Balance enquiry takes no amount, so the amount field is hidden and confirmAndCapture
        // succeeds with it empty.
        assertFalse(screen.shown(R.id.npet_walletamount))
        screen.confirmAndCapture()
        assertEquals("Balance enquiry successful. Available balance Rs. 10000.00\n DO you want reciept ?", replyMessage())
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(printed().html.contains("Balance Enquiry"))
        // A balance enquiry debits nothing, and the Aadhaar number stays typed, so unlike a
        // withdrawal the form is kept.
        assertEquals(10000.0, gateway.balanceOf("222233334444"), 0.0)
        assertEquals("222233334444", screen.findViewById<EditText>(R.id.npet_uid).text.toString())
    }

    /**
     * A mini statement asks no receipt question before printing. The printed HTML holds the
     * gateway's statement table. Afterwards the bank section hides and the add money button shows
     * again.
     */
    @Test
    fun miniStatementIsPrintedAtOnce() {
        val screen = open(NPAeps::class.java)
        screen.customer()
        screen.proceed()
        screen.findViewById<Spinner>(R.id.sp_trntype).setSelection(2)
        screen.pickBank(0)
        waitFor { true }
        screen.confirmAndCapture()
        assertTrue(printed().html.contains("<th>Balance</th>"))
        assertFalse(screen.shown(R.id.llbank))
        assertTrue(screen.shown(R.id.npaepsaddmoney_btn))
    }

    /**
     * Every amount shortcut on both screens writes its fixed value into the amount field. Reset
     * then returns the AEPS form to its state before discovery.
     */
    @Test
    fun resetClearsTheFormAndShortcutsFillTheAmount() {
        val shortcuts = mapOf(R.id.fivehundred to "500", R.id.hundred to "1000", R.id.thousand to "1500",
            R.id.txt_twothousand to "2000", R.id.txt_threethousand to "3000", R.id.txt_fivethousand to "5000")
        for (screenClass in listOf(NPAeps::class.java, NPAdharpay::class.java)) {
            val screen = readyForm(screenClass)
            for ((id, amount) in shortcuts) {
                screen.click(id)
                assertEquals(amount, screen.findViewById<EditText>(R.id.npet_walletamount).text.toString())
            }
        }
        val screen = readyForm(NPAeps::class.java)
        screen.click(R.id.buttonReset)
        assertEquals("", screen.findViewById<EditText>(R.id.npet_uid).text.toString())
        // Reset also puts the device spinner back to position 0.
        assertEquals(0, screen.findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition)
        assertFalse(screen.shown(R.id.llbank))
        assertFalse(screen.shown(R.id.buttonConfirm))
        screen.customer()
        screen.click(R.id.npaepsaddmoney_btn)
        screen.answerRd()
        assertTrue("the next discovery reveals the form again", screen.shown(R.id.llbank))
    }

    /**
     * Device position 2, chosen on one instance, is preselected when the same screen class opens
     * again. With no new choice (device = null), add money starts an activity for result whose
     * wrapped EXTRA_INTENT must name the package checked below.
     */
    @Test
    fun chosenDeviceIsPreselectedNextTime() {
        for (screenClass in listOf(NPAeps::class.java, NPAdharpay::class.java)) {
            open(screenClass).customer(device = 2)
            val again = open(screenClass)
            assertEquals(2, again.findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition)
            again.customer(device = null)
            again.click(R.id.npaepsaddmoney_btn)
            val started = shadowOf(again).nextStartedActivityForResult.intent
            @Suppress("DEPRECATION")
            val info = started.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
            assertEquals("com.mantra.rdservice", info.`package`)
        }
    }
}
