/*
 * Single callback through which a device reports an error code.
 */
package com.zenrelin.camera;

public interface ErrorListener {
    void onError(ErrorCode code);
}
