package com.cydelor.challenge.widget.recyclerview;

import android.view.View;

/**
 * Click on one item of a list; position is the holder's adapter position.
 */
public interface ItemClickListener {

    void onItemClick(View view, int position);
}
