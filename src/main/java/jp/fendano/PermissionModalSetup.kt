/*
 * Configures an Anko alert builder as a function object: it sets the dialog title and adds an OK
 * button whose click handler receives this instance, giving it the activity and both permission
 * flags.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class PermissionModalSetup(
    val activity: UserLiveListActivity,
    val isPermitAudio: Boolean,
    val isPermitCamera: Boolean
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.title = "お知らせ"
        builder.positiveButton(
            "OK",
            UserLiveListActivityShowPermissionModalConfirm(
                this
            )
        )
    }
}
