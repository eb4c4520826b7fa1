package com.cydelor.challenge.widget.picker.adapter;

import android.util.SparseArray;

import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.widget.wheelview.adapter.WheelAdapter;

/**
 * Wheel adapter whose item count is the inclusive span from startValue to endValue. Each item's
 * text is taken from the SparseArray supplied by EmojiUtils.
 */
public class TextWheelAdapter implements WheelAdapter {

    private SparseArray<String> texts;
    private int startValue;
    private int endValue;

    @Override
    public Object getItem(int position) {
        return getTextItem(position);
    }

    public TextWheelAdapter(int startValue, int endValue) {
        this.startValue = startValue;
        this.endValue = endValue;
        texts = EmojiUtils.getTextArray();
    }


    public String getTextItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            // The lookup key is the wheel index itself, so key 0 is the first item whatever
            // startValue is. Out-of-range indexes fall back to the entry at key 0.
            return texts.get(index);
        }
        return texts.get(0);
    }

    @Override
    public int getItemsCount() {
        return endValue - startValue + 1;
    }
}
