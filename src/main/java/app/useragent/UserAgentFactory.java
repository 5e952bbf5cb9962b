package app.useragent;

import com.google.firebase.components.e_2;
import com.google.firebase.components.g_2;

/**
 * Holds no state; one shared instance.
 */
final class UserAgentFactory implements g_2 {
    private static final UserAgentFactory instance = new UserAgentFactory();

    private UserAgentFactory() {
    }

    public static g_2 getInstance() {
        return instance;
    }

    /**
     * Each call pairs the container's LibraryVersion set with the shared HeartBeatStorage.
     */
    @Override
    public Object a(e_2 container) {
        return new UserAgentPublisherImpl(container.b(LibraryVersion.class), HeartBeatStorage.getInstance());
    }
}
