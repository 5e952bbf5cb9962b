package app.useragent;

import com.google.firebase.components.d_2;
import com.google.firebase.components.d_2.b_2;
import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPublisherImpl implements UserAgentPublisher {

    private final String userAgent;
    private final HeartBeatStorage heartBeatStorage;

    UserAgentPublisherImpl(Set<LibraryVersion> sdkVersion, HeartBeatStorage heartBeatStorage) {
        // Formatted once here, so later changes to the injected set are not seen.
        this.userAgent = formatLibraries(sdkVersion);
        this.heartBeatStorage = heartBeatStorage;
    }

    public static d_2<UserAgentPublisher> createComponent() {
        b_2<UserAgentPublisher> builder = d_2.a(UserAgentPublisher.class);
        builder.b(n.g(LibraryVersion.class)).f(UserAgentFactory.getInstance());
        return builder.d();
    }

    /**
     * Joins entries as name/version with single spaces in set order; an empty set gives "".
     * Example: a 1.0 and b 2.0 give "a/1.0 b/2.0".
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
        // Skipped when empty so no trailing space is added.
        if (heartBeatStorage.getRegisteredVersions().isEmpty()) {
            return this.userAgent;
        }
        return this.userAgent + ' ' + formatLibraries(heartBeatStorage.getRegisteredVersions());
    }
}
