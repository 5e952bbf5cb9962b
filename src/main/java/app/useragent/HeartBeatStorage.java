package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of library versions known beside those the component container injects;
 * UserAgentPublisherImpl appends them to the user agent when there are any.
 */
final class HeartBeatStorage {
    private static final HeartBeatStorage instance = new HeartBeatStorage();

    private final Set<LibraryVersion> versions = new HashSet<LibraryVersion>();

    private HeartBeatStorage() {
    }

    static HeartBeatStorage getInstance() {
        return instance;
    }

    /** A copy, so callers can iterate while versions are added. */
    Set<LibraryVersion> getRegisteredVersions() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<LibraryVersion>(versions));
        }
    }
}
