/*
 * Pressing OK runs no code; the dialog just closes as usual.
 */
package jp.fendano

import android.content.DialogInterface

object ReadNoticeAlertOk : (DialogInterface) -> Unit
{
    override fun invoke(dialog: DialogInterface)
    {
    }
}
