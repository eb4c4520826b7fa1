/*
 * One selectable option in a list, holding its text, its position and whether it is selected; it
 * is Serializable.
 */
package com.cydelor.challenge.setting;

import java.io.Serializable;

public class PreferOtherAppItem implements Serializable {
	private static final long serialVersionUID = -7544191405237895147L;

	public String option;
    public boolean selected;
    public int index;

    public PreferOtherAppItem(String option, int index) {
        this.option = option;
        this.index = index;
    }
}
