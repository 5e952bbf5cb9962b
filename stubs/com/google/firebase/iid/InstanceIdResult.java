/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid; see FirebaseInstanceId):
 * the token that FirebaseInstanceId.getInstanceId() yields.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
