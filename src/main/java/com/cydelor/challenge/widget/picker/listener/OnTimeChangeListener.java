package com.cydelor.challenge.widget.picker.listener;

import java.util.Date;

/**
 * Told the date of the wheels each time one of them comes to rest on another item.
 */
public interface OnTimeChangeListener {

    void onTimeChanged(Date date);
}
