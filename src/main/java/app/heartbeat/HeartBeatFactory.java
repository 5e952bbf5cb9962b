/*
 * Shared stateless factory that the Firebase component runtime calls to build a HeartBeatInfoImpl,
 * supplying the Context the component declares as a required dependency.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class HeartBeatFactory implements ComponentFactory {

    private static final HeartBeatFactory instance = new HeartBeatFactory();

    private HeartBeatFactory() {
    }

    public static ComponentFactory getInstance() {
        return instance;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new HeartBeatInfoImpl(container.get(Context.class));
    }
}
