package com.zenrelin.camera;

public enum SessionState {
	NULL(0),		//! no connection is created
	READY(1),		//! connection is successfully created
	LIVE_STREAMING(2),
	PLAYBACK(3);

	// the value is not stored
	SessionState(int value) {
	}
}
