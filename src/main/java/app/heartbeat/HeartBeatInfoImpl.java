/*
 * Registers a HeartBeatInfo component that needs a Context, and answers heartbeat-level queries by
 * asking the HeartBeatController obtained from that context whether an SDK-specific and a global
 * heartbeat are due.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class HeartBeatInfoImpl implements HeartBeatInfo {

    private HeartBeatController controller;

    HeartBeatInfoImpl(Context context) {
        controller = HeartBeatController.getInstance(context);
    }

    public static Component<HeartBeatInfo> createComponent() {
        Component.Builder<HeartBeatInfo> builder =  Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class)).factory(HeartBeatFactory.getInstance());
        return builder.build();
    }

    @Override
    public HeartBeatLevel getHeartBeatLevel(String heartBeatTag) {
        // One timestamp serves both checks so they judge the same instant; both true gives
        // COMBINED, otherwise GLOBAL wins over SDK, and neither gives NONE.
        long currentTimeMillis = System.currentTimeMillis();
        boolean isSDKHeartBeat = controller.shouldSendSdkHeartBeat(heartBeatTag, currentTimeMillis);
        boolean isGlobalHeartBeat = controller.shouldSendGlobalHeartBeat(currentTimeMillis);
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
