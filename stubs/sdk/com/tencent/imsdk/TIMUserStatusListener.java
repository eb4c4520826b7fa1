// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

/** onUserSigExpired when the server no longer accepts the login's userSig (the login ends). */
public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
