/*
 * Wheel adapter over the inclusive integer range from minValue to maxValue, where index 0 is
 * minValue and out-of-range indexes yield 0.
 */
package com.cydelor.challenge.widget.picker.adapter;

import com.cydelor.challenge.widget.wheelview.adapter.WheelAdapter;

public class NumberWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;

    public NumberWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public Object getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return minValue + index;
        }
        return 0;
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive. For 1 to 12 the count is 12 - 1 + 1 = 12, and index 3 yields 4.
        return maxValue - minValue + 1;
    }

}
