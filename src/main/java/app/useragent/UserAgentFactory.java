/*
 * Shared stateless factory that builds the user-agent publisher from every LibraryVersion in the
 * container's set and the instance returned by HeartBeatStorage.getInstance.
 */
package app.useragent;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class UserAgentFactory implements ComponentFactory {
    private static final UserAgentFactory instance = new UserAgentFactory();

    private UserAgentFactory() {
    }

    public static ComponentFactory getInstance() {
        return instance;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new UserAgentPublisherImpl(container.setOf(LibraryVersion.class), HeartBeatStorage.getInstance());
    }
}
