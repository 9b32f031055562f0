/*
 * The host's part of starting the app, with Robolectric as the host: starts the gateway stand-in,
 * launches NPHomePage with a caller's session Intent as another app would, opens each screen from
 * its button, waits for the bank list and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import com.nornenix.NPHomePage
import com.nornenix.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, a frame at a time, until condition holds; fails after ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Each pass moves Robolectric's clock on by 20 ms, while the ten-second limit is counted
        // in wall-clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(5)
    }
}

/** Creates, starts and shows the activity that intent names. */
fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

/** The Intent of a calling app that hands in its gateway session. */
fun callerIntent(sessionId: String, authKey: String): Intent = Intent()
    .putExtra("SSNID", sessionId).putExtra("ASKEY", authKey).putExtra("LAT", "28.61").putExtra("LNG", "77.20")
    .putExtra("Sertype", "AEPS").putExtra("ColorCode", "#00796B").putExtra("AppTitle", "Demo Agent Point")

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Gateway().use { gateway ->
            System.setProperty("aeps.gateway", gateway.url)
            gateway.openSession("SESSION1", "KEY1", "Demo Agent")
            val home = Robolectric.buildActivity(NPHomePage::class.java, callerIntent("SESSION1", "KEY1")).setup().get()
            for (button in listOf(R.id.btnAeps, R.id.btnAadhaarPay)) {
                home.findViewById<Button>(button).performClick()
                // Robolectric only records the Intent the click starts, where a device would open
                // the screen, so launch builds and shows it here.
                val screen = launch(shadowOf(home).nextStartedActivity)
                val banks = { screen.findViewById<AutoCompleteTextView>(R.id.bankList).adapter?.count ?: 0 }
                waitFor { banks() > 0 }
                val shown = StringBuilder("== ${(screen as AppCompatActivity).supportActionBar!!.title}\n")
                describe(screen.window.decorView.findViewById(android.R.id.content), shown)
                println(shown.append("banks loaded: ${banks()}"))
            }
        }
    }

    private fun describe(view: View, shown: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is Spinner -> shown.append("choice: ${view.selectedItem}\n")
            is ViewGroup -> (0 until view.childCount).forEach { describe(view.getChildAt(it), shown) }
            is CompoundButton -> shown.append("[${if (view.isChecked) "x" else " "}] ${view.text}\n")
            is Button -> shown.append("button: ${view.text}\n")
            is EditText -> shown.append("field: ${view.hint} = ${view.text}\n")
            is TextView -> if (view.text.isNotEmpty()) shown.append("text: ${view.text}\n")
        }
    }
}
