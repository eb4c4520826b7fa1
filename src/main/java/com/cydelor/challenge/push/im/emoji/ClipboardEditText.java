/*
 * An EditText that handles paste itself. It splices the first clipboard item's text over the
 * current selection. When the result passes 500 characters, it cuts it to 499 and shows a toast.
 * It renders emoji as image spans through EmojiUtil.applyEmojiSpans and moves the cursor to the
 * end of the pasted text. Every other context-menu action goes to the default handling, and so
 * does a paste when there is no clipboard service or no clip item. Taps that take focus are also
 * reported as clicks.
 */
package com.cydelor.challenge.push.im.emoji;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.cydelor.challenge.R;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.DisplayUtils;

public class ClipboardEditText extends AppCompatEditText {
    public ClipboardEditText(Context context) {
        super(context);
    }

    public ClipboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onTextContextMenuItem(int id) {
        // Returning true after the custom paste keeps the default paste from inserting the clip a
        // second time.
        if(id ==android.R.id.paste){//点击某一项
            ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if(cmb==null) {
                return super.onTextContextMenuItem(id);
            }
            if(!cmb.hasPrimaryClip()||cmb.getPrimaryClip().getItemCount()<=0){
                return super.onTextContextMenuItem(id);
            }
            // The selection can run backwards, so its smaller bound is the splice start and its
            // larger bound the end; e.g. a selection from 8 back to 3 replaces characters 3 to 8.
            int index=Math.min(getSelectionStart(), getSelectionEnd());
            StringBuilder sb=new StringBuilder(getText().toString());
            CharSequence clip=cmb.getPrimaryClip().getItemAt(0).getText();
            // A clip item with no text replaces the selection with nothing, which deletes the
            // selected characters.
            sb.replace(index, Math.max(getSelectionStart(), getSelectionEnd()), clip!=null?clip.toString():"");
            if (sb.length() > 500) {
                sb.setLength(499);
                ToastUtils.showShort(getContext(), DisplayUtils.getString(getContext(), R.string.toast_message_too_long));
            }
            setText(EmojiUtil.applyEmojiSpans(getContext(), ClipboardEditText.this, sb.toString()));
            // The cursor target is the splice start plus the clip's length, e.g. start 3 and a
            // 4-char clip give 7.
            index+=cmb.getPrimaryClip().getItemAt(0).getText()!=null?cmb.getPrimaryClip().getItemAt(0).getText().length():0;
            // The cursor is set only when the new index lies within the spanned text (its end
            // included) and below 499. Otherwise it stays where setText left it.
            if(index>=0&&index<=EmojiUtil.applyEmojiSpans(getContext(), ClipboardEditText.this, sb.toString()).length()&&index<499){
                setSelection(index);
            }
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP calls performClick so click listeners see the tap that takes focus; the
        // default handling clicks on all other taps. The event still goes on to it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (ClickUtils.isFocusTakingTap(this)) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
