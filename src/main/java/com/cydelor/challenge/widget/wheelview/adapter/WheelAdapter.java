package com.cydelor.challenge.widget.wheelview.adapter;

/**
 * Items a WheelView shows; the wheel draws String.valueOf(getItem(index)).
 */
public interface WheelAdapter {

    Object getItem(int index);

    int getItemsCount();
}
