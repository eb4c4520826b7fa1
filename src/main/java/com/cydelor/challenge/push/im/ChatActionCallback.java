package com.cydelor.challenge.push.im;

public interface ChatActionCallback {
    void onReply(String userInput);

    void onRetry();

    void onDismiss(String userUid);

    void onCancelClick(String matchSid);

    void onMessageClick(String matchSid);
}
