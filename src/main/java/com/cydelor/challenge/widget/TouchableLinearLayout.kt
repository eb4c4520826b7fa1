/*
 * LinearLayout whose own touch handling can be switched off through disallowTouch.
 */
package com.cydelor.challenge.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

class TouchableLinearLayout : LinearLayout {

    var disallowTouch = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disallowTouch is set, events reaching this layout are consumed without any click
        // or press handling; children still get the first chance through normal dispatch.
        if (disallowTouch) return true
        return super.onTouchEvent(event)
    }
}
