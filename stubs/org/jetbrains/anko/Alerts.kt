// Stand-in for Anko commons' alert dialogs: AlertBuilder and Context.alert, built on android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

interface AlertBuilder<out D : DialogInterface> {
    var title: CharSequence

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun show(): D
}

private class AndroidAlertBuilder(ctx: Context, message: CharSequence) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx).setMessage(message)

    /**
     * Reading title here gives the last value set, or an empty string if none was set, unlike
     * Anko's Android builder, whose title getter throws instead of returning a value.
     */
    override var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(
        message: CharSequence,
        title: CharSequence? = null,
        init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this, message)
    if (title != null) {
        builder.title = title
    }
    init?.invoke(builder)
    return builder
}
