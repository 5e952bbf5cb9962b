package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.d_2;
import com.google.firebase.components.d_2.b_2;
import com.google.firebase.components.n;

public class HeartBeatInfoImpl implements HeartBeatInfo {

    private HeartBeatController controller;

    HeartBeatInfoImpl(Context context) {
        controller = HeartBeatController.getInstance(context);
    }

    /**
     * Declares the Context dependency and hands construction to HeartBeatFactory.
     */
    public static d_2<HeartBeatInfo> createComponent() {
        b_2<HeartBeatInfo> builder =  d_2.a(HeartBeatInfo.class);
        builder.b(n.f(Context.class)).f(HeartBeatFactory.getInstance());
        return builder.d();
    }

    @Override
    public HeartBeatLevel getHeartBeatLevel(String heartBeatTag) {
        // Both checks get the same timestamp so they judge one instant.
        long currentTimeMillis = System.currentTimeMillis();
        boolean isSDKHeartBeat = controller.shouldSendSdkHeartBeat(heartBeatTag, currentTimeMillis);
        boolean isGlobalHeartBeat = controller.shouldSendGlobalHeartBeat(currentTimeMillis);
        // Checked first: with both true, the single checks below would report only GLOBAL.
        if (isSDKHeartBeat && isGlobalHeartBeat) {
            return HeartBeatLevel.COMBINED;
        }
        if (isGlobalHeartBeat) {
            return HeartBeatLevel.GLOBAL;
        }
        if (isSDKHeartBeat) {
            return HeartBeatLevel.SDK;
        }
        return HeartBeatLevel.NONE;
    }
}
