/*
 * Text view that shows a count as "current/total" and colours only the current number, switching
 * to the beyond colour once current exceeds total; assigning either property rebuilds the text.
 */
package com.cydelor.challenge.widget

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.cydelor.challenge.R

class InputNumberTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val normalColorSpan: ForegroundColorSpan
    private val beyondColorSpan: ForegroundColorSpan

    var current = 0
        set(value) {
            field = value
            updateText()
        }
    var total = 0
        set(value) {
            field = value
            updateText()
        }

    /**
     * Colours come from the InputNumberTextView styleable attributes when present, falling back to
     * black and red.
     */
    init {
        var beyondColor = Color.RED
        var normalColor = Color.BLACK
        attrs?.let {
            val array = context.obtainStyledAttributes(it, R.styleable.InputNumberTextView)
            normalColor = array.getColor(R.styleable.InputNumberTextView_textNormalColor, Color.BLACK)
            beyondColor = array.getColor(R.styleable.InputNumberTextView_textBeyondColor, Color.RED)
            array.recycle()
        }
        normalColorSpan = ForegroundColorSpan(normalColor)
        beyondColorSpan = ForegroundColorSpan(beyondColor)
    }

    private fun updateText() {
        val span = SpannableString("$current/$total")
        // The span covers just the digits of current: for current 12 and total 10 the text is
        // "12/10", the span runs from 0 to 2 and uses the beyond colour, while 10/10 uses the
        // normal colour.
        span.setSpan(
            if (current > total) beyondColorSpan else normalColorSpan,
            0,
            current.toString().length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        setText(span)
    }
}
