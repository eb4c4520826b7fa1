/*
 * Reports an async chat operation's result, or a failure's module, code and text.
 */
package com.cydelor.im.callback;

public interface MessageCallback {

    void onResult(Object msg);

    void onFailure(String module, int code, String desc);
}
