/*
 * Checked exception that carries the ErrorCode of a failed P2P command along with its message.
 */
package com.zenrelin.camera;

public class P2PException extends Exception {
	private final ErrorCode code;

	public P2PException(ErrorCode code, String reason) {
		super(reason);
		this.code = code;
	}

	public ErrorCode getCode() {
		return code;
	}
}
