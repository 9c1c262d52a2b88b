/*
 * Base activity that gives subclasses one lazily built progress dialog and a helper to hide the
 * soft keyboard. showProgressDialog sets up and shows the dialog. hideProgressDialog dismisses it
 * only while it is showing. onStop calls that hide, so the dialog does not outlive the visible
 * activity.
 */
package jp.fendano.services

import android.app.ProgressDialog
import android.support.annotation.VisibleForTesting
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.support.v7.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    @VisibleForTesting
    val progressDialog: ProgressDialog by lazy {
        ProgressDialog(this)
    }

    fun showProgressDialog() {
        progressDialog.setMessage("読み込み中...")
        progressDialog.isIndeterminate = true
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()
    }

    fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onStop() {
        super.onStop()
        hideProgressDialog()
    }
}
