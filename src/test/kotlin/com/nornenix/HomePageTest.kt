/*
 * Opens the home page without the harness or a gateway and clicks each button in turn.
 * Robolectric's nextStartedActivity takes each recorded intent off its queue, so each check reads
 * the intent the preceding click started.
 */
package com.nornenix

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    @Test
    fun buttonsOpenBothScreens() {
        val home = Robolectric.buildActivity(NPHomePage::class.java).setup().get()
        home.findViewById<android.widget.Button>(R.id.btnAeps).performClick()
        assertEquals(NPAeps::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<android.widget.Button>(R.id.btnAadhaarPay).performClick()
        assertEquals(NPAdharpay::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
