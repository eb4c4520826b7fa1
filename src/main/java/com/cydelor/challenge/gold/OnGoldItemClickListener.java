/*
 * Callback reporting a clicked view and its list position.
 */
package com.cydelor.challenge.gold;

import android.view.View;

public interface OnGoldItemClickListener {
    void onItemClick(View view, int position);
}
