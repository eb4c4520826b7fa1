// Stand-in for Firebase Instance ID's InstanceIdResult: carries the device's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
