/*
 * Wheel adapter over a list supplied by the caller. Indexes in range return the element, and any
 * other index returns an empty string, so the wheel draws a blank instead of throwing.
 */
package com.cydelor.challenge.widget.picker.adapter;

import com.cydelor.challenge.widget.wheelview.adapter.WheelAdapter;

import java.util.List;

/**
 * 数据adapter
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

    private List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public Object getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return "";
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }
}
