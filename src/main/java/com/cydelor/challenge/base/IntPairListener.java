package com.cydelor.challenge.base;

/**
 * Notify two Int when the Int pair changed
 */
public interface IntPairListener {

    public void onRangeChanged(int from, int to);
}
