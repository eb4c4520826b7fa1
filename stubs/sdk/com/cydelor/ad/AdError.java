// Stand-in for the maker's ad SDK AdError: why an ad could not be loaded.
package com.cydelor.ad;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{" + code + ", " + message + "}";
    }
}
