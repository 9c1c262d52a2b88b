/*
 * Extends list views with a scroll that settles exactly on an item, and loads images through
 * Picasso with CircleTransform and a default image when none is given.
 */
package jp.fendano.util

import android.os.Handler
import android.widget.AbsListView
import android.widget.ImageView
import com.squareup.picasso.Picasso

// 指定インデックスの項目が既に先頭に表示されていれば何もしません。
// それ以外はスムーススクロールし、スクロール停止後に setSelection() で位置を確定します。
fun AbsListView.realSmoothScrollToPosition(position: Int) {
    // This is the target's index among the attached children, and it falls outside 0 until
    // childCount when the item is not on screen.
    val childIndex = position - firstVisiblePosition
    // 指定インデックスの項目が先頭にある、または先頭より下にあってこれ以上スクロールできない場合は何もしません。
    if ((childIndex in 0 until childCount) && (getChildAt(childIndex).top == 0 || getChildAt(childIndex).top > 0 && !canScrollVertically(1))) {
        return
    }

    // スクロール停止後に一気にリストビュー更新
    setOnScrollListener(object : AbsListView.OnScrollListener {
        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                view.setOnScrollListener(null)
                Handler().post(object : Runnable {
                    override fun run() {
                        view.setSelection(position)
                    }
                })
            }
        }
    })

    // Handler() uses the calling thread's Looper, so the scroll starts in a later message, after
    // the listener is installed.
    Handler().post(object : Runnable {
        override fun run() {
            smoothScrollToPositionFromTop(position, 0)
        }
    })
}

fun showCircleImage(imageUri: String?, imageView: ImageView) {
    // Null or an empty string falls back to the default image.
    val mImageUri = imageUri?.ifEmpty { null } ?: "https://image.app.example/images/default_user.jpg"
    // fit() waits until the view is measured and then scales to its size; showCircleImageNotFit
    // loads without this resize.
    Picasso.get()
            .load(mImageUri)
            .fit()
            .centerInside()
            .transform(CircleTransform())
            .into(imageView)
}

fun showCircleImageNotFit(imageUri: String?, imageView: ImageView) {
    val mImageUri = imageUri?.ifEmpty { null } ?: "https://image.app.example/images/default_user.jpg"
    Picasso.get()
            .load(mImageUri)
            .transform(CircleTransform())
            .into(imageView)
}
