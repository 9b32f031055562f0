/*
 * Stand-in for the dialog library that the screens call under short names (no registry here
 * serves it): a builder over android.app.AlertDialog with a coloured header, an icon and up to two
 * coloured buttons; a click runs the button's action and dismisses the dialog.
 */
package c.c.a.a

import android.app.AlertDialog
import android.content.Context
import android.widget.TextView

class c_2(private val context: Context) {
    private var title = ""
    private var message = ""
    private var headerColor = android.R.color.black
    private var icon = 0
    private var iconColor = android.R.color.white
    private var cancelable = true
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var positiveColor = 0
    private var positiveTextColor = 0
    private var negativeColor = 0
    private var negativeTextColor = 0
    private var positiveAction: () -> Unit = {}
    private var negativeAction: () -> Unit = {}

    fun m(title: String) { this.title = title }
    fun k(message: String) { this.message = message }
    fun h(colorRes: Int) { headerColor = colorRes }
    fun j(iconRes: Int, colorRes: Int) { icon = iconRes; iconColor = colorRes }
    fun g(cancelable: Boolean) { this.cancelable = cancelable }
    fun u(text: String) { positiveText = text }
    fun q(text: String) { negativeText = text }
    fun w(colorRes: Int) { positiveColor = colorRes }
    fun v(colorRes: Int) { positiveTextColor = colorRes }
    fun s(colorRes: Int) { negativeColor = colorRes }
    fun r(colorRes: Int) { negativeTextColor = colorRes }
    fun t(action: () -> Unit) { positiveAction = action }
    fun p(action: () -> Unit) { negativeAction = action }

    fun n(): AlertDialog {
        val header = TextView(context)
        header.text = title
        header.setPadding(32, 24, 32, 24)
        header.setBackgroundColor(context.getColor(headerColor))
        header.setTextColor(context.getColor(iconColor))
        header.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        header.compoundDrawablePadding = 16
        val builder = AlertDialog.Builder(context)
            .setCustomTitle(header)
            .setMessage(message)
            .setCancelable(cancelable)
        positiveText?.let { builder.setPositiveButton(it) { _, _ -> positiveAction() } }
        negativeText?.let { builder.setNegativeButton(it) { _, _ -> negativeAction() } }
        val dialog = builder.show()
        paint(dialog, AlertDialog.BUTTON_POSITIVE, positiveColor, positiveTextColor)
        paint(dialog, AlertDialog.BUTTON_NEGATIVE, negativeColor, negativeTextColor)
        return dialog
    }

    private fun paint(dialog: AlertDialog, which: Int, colorRes: Int, textColorRes: Int) {
        val button = dialog.getButton(which) ?: return
        if (colorRes != 0) button.setBackgroundColor(context.getColor(colorRes))
        if (textColorRes != 0) button.setTextColor(context.getColor(textColorRes))
    }
}
