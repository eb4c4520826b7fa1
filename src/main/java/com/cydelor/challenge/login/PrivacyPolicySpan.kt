/*
 * Draws a bold, non-underlined 12sp link and, on click, opens ScSettingWebActivity for one of two
 * documents. The constructor takes both the title and URL pairs, and mPrivacyPolicyType picks
 * which pair goes into the extras of the launched activity.
 */
package com.cydelor.challenge.login

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.facebook.FacebookSdk
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.sweetchat.ScSettingWebActivity

internal class PrivacyPolicySpan(
    private val mPrivacyPolicyType: PrivacyPolicyType,
    private val mActivity: Activity,
    private val termText: String,
    private val termUrl: String,
    private val policyText: String,
    private val policyUrl:String
): ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // This overrides the color set by super.updateDrawState, so every instance uses this fixed
        // color whatever the theme's link color is.
        ds.color = Color.parseColor("#4A90E2")
        ds.isFakeBoldText = true
        ds.textSize = DisplayUtils.spToPx(FacebookSdk.getApplicationContext(), 12f)
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        // Both branches build the same intent and differ only in the "text" and "http" values; for
        // example, PRIVACY_POLICY sends policyText and policyUrl.
        when (mPrivacyPolicyType) {
            PrivacyPolicyType.TERM_OF_USE -> {
                val bundle = Bundle()
                bundle.putString("text", termText)
                bundle.putString("http", termUrl)
                val intent = Intent(mActivity, ScSettingWebActivity::class.java)
                intent.putExtras(bundle)
                // Both document types use request code 0, so a result cannot be told apart by its
                // code.
                mActivity.startActivityForResult(intent, 0)
            }
            PrivacyPolicyType.PRIVACY_POLICY -> {
                val bundle = Bundle()
                bundle.putString("text", policyText)
                bundle.putString("http", policyUrl)
                val intent = Intent(mActivity, ScSettingWebActivity::class.java)
                intent.putExtras(bundle)
                mActivity.startActivityForResult(intent, 0)
            }
        }
    }
}
