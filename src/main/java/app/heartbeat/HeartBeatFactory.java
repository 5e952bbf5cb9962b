package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.e_2;
import com.google.firebase.components.g_2;

/**
 * Holds no state, so one shared instance serves every request.
 */
final class HeartBeatFactory implements g_2 {

    private static final HeartBeatFactory instance = new HeartBeatFactory();

    private HeartBeatFactory() {
    }

    public static g_2 getInstance() {
        return instance;
    }

    /**
     * Each call builds a new HeartBeatInfoImpl from the container's Context.
     */
    @Override
    public Object a(e_2 container) {
        return new HeartBeatInfoImpl(container.a(Context.class));
    }
}
