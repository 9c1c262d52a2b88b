/*
 * Mutable holder for a target layout and an optional second view, which starts as null.
 */
package jp.fendano.model

import android.view.View
import android.widget.RelativeLayout

class LocalView(targetView: RelativeLayout) {
    var targetView: RelativeLayout? = targetView
    var videoMuteBlackView: View? = null
}
