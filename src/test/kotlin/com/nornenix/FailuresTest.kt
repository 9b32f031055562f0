/*
 * Covers failures on both screens: an RD service that isn't ready, cancelled discovery and
 * capture, a failed capture, a gateway refusal, a plain-text reply and an unreachable gateway.
 * Each case checks the dialog shown. Where money is involved, it also checks that the gateway
 * balance stays at the opening 10000. The aeps.gateway property redirects requests; it is restored
 * after each case and again in finally, so later tests reach the test gateway.
 */
package com.nornenix

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FailuresTest : Harness() {
    private val screens = listOf(NPAeps::class.java, NPAdharpay::class.java)

    @Test
    fun rdServiceNotReadyFailedOrCancelled() {
        for (screenClass in screens) {
            // rd belongs to this test instance, so these settings don't carry into other tests.
            // Not ready applies only to the first discovery, and ready comes back before the
            // retry.
            rd.ready = false
            val screen = open(screenClass)
            screen.customer()
            screen.proceed()
            assertEquals(screen.getString(R.string.nprdservicestatus), message())
            assertFalse(screen.shown(R.id.llbank))
            rd.ready = true
            screen.click(R.id.npaepsaddmoney_btn)
            screen.answerRd(Activity.RESULT_CANCELED)
            assertEquals("Service Discovery Failed! , please try again", message())

            screen.proceed()
            screen.pickBank(0)
            screen.type(R.id.npet_walletamount, "100")
            screen.click(R.id.buttonConfirm)
            // Confirm needs two RD answers: the device info answer succeeds, then the capture
            // answer is cancelled.
            screen.answerRd()
            screen.answerRd(Activity.RESULT_CANCELED)
            assertEquals("Fingerprint capture failed! , please try again", message())
        }
        // From here the capture reports failure. The Aadhaar Pay screen shows Capture Failed
        // straight after the answers. AEPS gets the gateway's biometric refusal, with no debit.
        rd.captureOk = false
        val payment = readyForm(NPAdharpay::class.java)
        payment.click(R.id.buttonConfirm)
        payment.answerRd()
        payment.answerRd()
        assertEquals("Capture Failed", message())
        readyForm(NPAeps::class.java, uid = "444455556666").confirmAndCapture()
        assertEquals("Biometric authentication failed", replyMessage())
        assertEquals(10000.0, gateway.balanceOf("444455556666"), 0.0)
    }

    @Test
    fun gatewayErrorNonJsonAndUnreachable() {
        // A second server answers 200 with the same plain text on every path, giving a reply that
        // isn't JSON.
        val text = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        text.createContext("/") { exchange ->
            val body = "Service under maintenance".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        text.start()
        // Binding to port 0 and closing at once yields a port that most likely has no listener, so
        // connecting to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            for (screenClass in screens) {
                // 20000 exceeds the opening 10000, so the gateway refuses and nothing is debited.
                readyForm(screenClass, amount = "20000", uid = "555566667777").confirmAndCapture()
                assertEquals("Insufficient balance", replyMessage())
                assertEquals(10000.0, gateway.balanceOf("555566667777"), 0.0)

                val unanswered = readyForm(screenClass)
                // readyForm ran against the test gateway first; only the confirmed transaction
                // goes to the text server.
                System.setProperty("aeps.gateway", "http://127.0.0.1:" + text.address.port)
                unanswered.confirmAndCapture()
                assertEquals("Service under maintenance", replyMessage())

                // The test gateway is restored before the next readyForm, which must load the form
                // normally.
                System.setProperty("aeps.gateway", gateway.url)
                val unreachable = readyForm(screenClass)
                System.setProperty("aeps.gateway", "http://127.0.0.1:$closedPort")
                unreachable.confirmAndCapture()
                assertTrue(message(), replyMessage().startsWith("AnerrorconnectionError"))
                System.setProperty("aeps.gateway", gateway.url)
            }
        } finally {
            System.setProperty("aeps.gateway", gateway.url)
            text.stop(0)
        }
    }
}
