/*
 * Maps integer command and status codes to their symbolic names as strings, returning the number
 * itself in decimal for any code without a case.
 */
package com.velvalia.app02hd;

public class IoctrlCodeNames {
	/**
	 * The switch unboxes code, so a null argument throws NullPointerException.
	 */
	public static String describeCode(Integer code) {
		switch (code) {
		case 192: return "IOCTRL_TYPE_VIDEO_START_RESP";
		case 193: return "IOCTRL_TYPE_VIDEO_STOP_RESP";
		case 194: return "IOCTRL_TYPE_AUDIO_START_RESP";
		case 195: return "IOCTRL_TYPE_AUDIO_STOP_RESP";

		case 196: return "IOCTRL_TYPE_SPEAKER_START_RESP";
		case 197: return "IOCTRL_TYPE_SPEAKER_STOP_RESP";
		case 6: return "IOCTRL_TYPE_DEVINFO_RESP";
		case 0x65:
			return "IOCTRL_TYPE_GET_ONET_DEVINFO_RESP";
		case 5000:
			return "CONN_INFO_UNKNOWN";
		case 5001:
			return "CONN_INFO_CONNECTING";
		case 5002:
			return "CONN_INFO_NO_NETWORK";
		case 5003:
			return "CONN_INFO_CONNECT_WRONG_DID";
		case 5004:
			return "CONN_INFO_CONNECT_WRONG_PWD";
		case 5005:
			return "CONN_INFO_CONNECT_FAIL";
		case 5006:
			return "CONN_INFO_SESSION_CLOSED";
		case 5099:
			return "CONN_INFO_CONNECTED";
		case 5111:
			return "STATUS_INFO_AV_ONLINENUM";
		case 5112:
			return "STATUS_INFO_AV_RESOLUTION";
		case 5113:
			return "STATUS_INFO_CAM_INDEX_FROM_DEV";
		case 5114:
			return "STATUS_INFO_REMOTE_RECORDING";
		case 5210: 
			return "OM_GET_ONE_PIC_FROM_STREAM";
		case 5211: 
			return "OM_IOCTRL_RECORD_PLAY_END";
		case 5212: 
			return "OM_SHOW_DEVICE_VIDEO";
		case 5213: 
			return "OM_SHOW_OFFLINE_PIC";
		case 5214: 
			return "OM_GET_ONE_PIC_TIMEOUT";

		// Example: 42 has no case and comes back as "42".
		default:
			return code.toString();
		}
	}
}
