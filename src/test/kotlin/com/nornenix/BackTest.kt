/*
 * Checks back navigation on both transaction screens. With a caller session, back first keeps the
 * screen open while the session close is requested. The screen then finishes with RESULT_OK and
 * the gateway's message. Without a session, back starts the home page.
 */
package com.nornenix

import android.app.Activity
import android.content.Intent
import host.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackTest : Harness() {
    @Test
    fun backWithACallerSessionClosesItAndReturnsTheResult() {
        for (screenClass in listOf(NPAeps::class.java, NPAdharpay::class.java)) {
            // @Before already opened one session. The first pass closes it at the gateway, so each
            // further pass needs a newly opened one.
            newSession()
            val screen = open(screenClass)
            @Suppress("DEPRECATION")
            screen.onBackPressed()
            // Not finishing yet shows that the result waits for the gateway's reply rather than
            // being set at once.
            assertFalse(screen.isFinishing)
            waitFor { shadowOf(screen).resultIntent != null }
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
            assertEquals("Session closed", shadowOf(screen).resultIntent.getStringExtra("msg"))
            assertEquals("AEPS", shadowOf(screen).resultIntent.getStringExtra("Sertype"))
        }
    }

    @Test
    fun backWithoutASessionOpensTheHomePage() {
        for (screenClass in listOf(NPAeps::class.java, NPAdharpay::class.java)) {
            // An empty Intent carries no SSNID, so AepsSession keeps the blank state that
            // newSession left and the screen sees no session.
            val screen = open(screenClass, Intent())
            @Suppress("DEPRECATION")
            screen.onBackPressed()
            assertEquals(NPHomePage::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
    }
}
