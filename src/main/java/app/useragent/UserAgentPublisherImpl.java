/*
 * Builds a user-agent string from library name/version pairs: the set injected at construction is
 * formatted once, and each getUserAgent call appends the versions currently registered in
 * HeartBeatStorage.
 */
package app.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPublisherImpl implements UserAgentPublisher {

    private final String userAgent;
    private final HeartBeatStorage heartBeatStorage;

    UserAgentPublisherImpl(Set<LibraryVersion> sdkVersion, HeartBeatStorage heartBeatStorage) {
        this.userAgent = formatLibraries(sdkVersion);
        this.heartBeatStorage = heartBeatStorage;
    }

    public static Component<UserAgentPublisher> createComponent() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class)).factory(UserAgentFactory.getInstance());
        return builder.build();
    }

    /**
     * Joins entries as name/version separated by single spaces in the set's iteration order, so
     * libraries a 1.0 and b 2.0 give a/1.0 b/2.0; an empty set gives an empty string.
     */
    private static String formatLibraries(Set<LibraryVersion> libraries) {
        StringBuilder ugaeBuilder = new StringBuilder();
        Iterator<LibraryVersion> iterator = libraries.iterator();
        while (iterator.hasNext()) {
            LibraryVersion info = iterator.next();
            ugaeBuilder.append(info.getLibraryName()).append('/').append(info.getVersion());
            if (iterator.hasNext()) {
                ugaeBuilder.append(' ');
            }
        }
        return ugaeBuilder.toString();
    }

    @Override
    public String getUserAgent() {
        // With no registered versions the cached string is returned as is, which avoids a trailing
        // space.
        if (heartBeatStorage.getRegisteredVersions().isEmpty()) {
            return this.userAgent;
        }
        return this.userAgent + ' ' + formatLibraries(heartBeatStorage.getRegisteredVersions());
    }
}
