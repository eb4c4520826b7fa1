/*
 * One choice in a list of account deletion reasons, with its option text, its index and whether it
 * takes typed input.
 */
package com.cydelor.challenge.setting;

import java.io.Serializable;

public class DeleteAccountReason implements Serializable {

    private static final long serialVersionUID = 7802404985953864883L;

    public String option;
    public boolean withInput;
    public int index;
    public String reason;
    public boolean selected;

    /**
     * Leaves reason null and selected false.
     */
    public DeleteAccountReason(String option, boolean withInput, int index) {
        this.option = option;
        this.withInput = withInput;
        this.index = index;
    }
}
