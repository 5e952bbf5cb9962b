/*
 * Error codes for P2P commands, with a translation from the library's raw integer results.
 */
package com.zenrelin.camera;

public enum ErrorCode {
	UNKNOWN(-1),
	SUCCESS(0),
	CONNECT_FAIL(16),
	NO_SUCH_DEVICE(17),
	DEVICE_NOT_ONLINE(18),
	TIMEOUT(19),
	SESSION_CLOSED_TIMEOUT(20),
	SESSION_CLOSED_REMOTE(21),
	SESSION_CLOSED_CALLED(22),
	INVALID_SESSION_HANDLE(23),
	SESSION_CHECK_FAIL(24),
	AUTH_FAIL(25),
	INVALID_ID(32),
	RESULT_MAX(10000);

	long code;

	ErrorCode(long code) {
		this.code = code;
	}

	/**
	 * Throws when the raw result maps to anything but SUCCESS; for example, -3 throws with code
	 * TIMEOUT and the message PPPP Command failTIMEOUT.
	 */
	public static void checkResult(int result) throws P2PException {
		ErrorCode error = ErrorCode.fromCode(result);
		if (ErrorCode.SUCCESS != error) {
			throw new P2PException(error, "PPPP Command fail" + error.toString());
		}
	}

	/**
	 * Every value of zero or more means success. Only the five listed negatives have names, and
	 * any other negative becomes UNKNOWN.
	 */
	public static ErrorCode fromCode(int code) {
		ErrorCode result = SUCCESS;
		if (0 <= code)
			return SUCCESS;
		switch(code) {
		case 0:
			break;
		case -14:
			result = SESSION_CLOSED_CALLED;
			break;
		case -12:
			result = SESSION_CLOSED_REMOTE;
			break;
		case -6:
			result = DEVICE_NOT_ONLINE;
			break;
		case -3:
			result = TIMEOUT;
			break;
		case -11:
			result = INVALID_SESSION_HANDLE;
			break;
		default:
			result = UNKNOWN;
			break;
		}
		return result;
	}
}
