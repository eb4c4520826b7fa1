/*
 * Styles a span with a resource color, 12sp text and no underline, while its click handler does
 * nothing, so it only changes how text looks.
 */
package com.cydelor.challenge.login

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.facebook.FacebookSdk
import com.cydelor.common.utils.DisplayUtils

internal class LinkColorSpan(
    private val mContext: Context,
    private val colorRes: Int
): ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = ContextCompat.getColor(mContext, colorRes)
        // The size is converted from sp with the Facebook SDK's application context rather than
        // mContext.
        ds.textSize = DisplayUtils.spToPx(FacebookSdk.getApplicationContext(), 12f)
        ds.isUnderlineText = false
    }

    // Only styles the text; clicks are ignored.
    override fun onClick(widget: View) {

    }
}
