/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid). The served firebase-iid
 * 21.1.0 repeats classes of firebase-messaging 24.1.0, which the app uses, and its tokens come from
 * Google's instance-ID server, which can't be had here. This stand-in makes the process's token
 * itself (a random id, kept for the life of the process) and hands it out as a finished Task, the
 * way PushManager asks for it.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
