/*
 * Callback that receives the record entries parsed from a camera reply.
 */
package com.zenrelin.camera;

import java.util.List;

public interface EventListener {
    void onEventsReceived(List<RecordEntry> results);
}
