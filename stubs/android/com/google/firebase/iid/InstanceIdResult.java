// Stand-in for the result of FirebaseInstanceId.getInstanceId(): the messaging token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
