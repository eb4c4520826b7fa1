/*
 * Pairs an icon value with a price; both are set by the constructor and read through public
 * fields.
 */
package com.cydelor.challenge.server.model;

import java.io.Serializable;

public class GoldCoinMenu implements Serializable {

    private static final long serialVersionUID = -7390069919994676755L;
    public int mIcon;

    public int mPrice;

    public GoldCoinMenu(int icon, int price) {
        mIcon = icon;
        mPrice = price;
    }

}
