/*
 * Classifies a device from its model string, with the UID as an extra hint, and groups the result
 * into families. The numbers given to the constants are discarded by the constructor.
 */
package com.zenrelin.camera;

public enum DeviceModel {
	UNKW(0L), DWS(1L), DWH(2L), WAPP(3L), GMAPP(4L), GMPT(5L), GMAPP2(6L), GMPT2(7L), GMAPP3(8L), GMPT3(9L), GMAPP4(10L), GMAPP5(11L);

	// the value is not stored
	DeviceModel(long value) {
	}

	/**
	 * Checks run in order, so a longer prefix is matched only if it is tested before its shorter
	 * one: GMAPP3-10 gives GMAPP3 before GMAPP is tried, and GMPT2 is tried before GMPT. An empty
	 * model gives UNKW whatever the UID. Otherwise a UID starting with AS gives DWS.
	 */
	public static DeviceModel detectModel(String uid, String model) {
		if (0 == model.length())
			return UNKW;
		else if (model.startsWith("DWS") || model.startsWith("DWH3")
				|| uid.startsWith("AS"))
			return DWS;
		else if (model.startsWith("DWH5"))
			return DWH;
		else if (model.startsWith("WAPP"))
			return WAPP;
		else if (model.startsWith("GMAPP3"))
			return GMAPP3;
		else if (model.startsWith("GMAPP2"))
			return GMAPP2;
		else if (model.startsWith("GMAPP5"))
			return GMAPP5;
		else if (model.startsWith("GMAPP"))
			return GMAPP;
		else if (model.startsWith("GMAPP4"))
			return GMAPP4;
		else if (model.startsWith("GMPT2"))
			return GMPT2;
		else if (model.startsWith("GMPT3"))
			return GMPT3;
		else if (model.startsWith("GMPT"))
			return GMPT;
		else
			return UNKW;
	}

	/**
	 * True for GMAPP2, GMAPP3, GMAPP5, GMPT2 and GMPT3; GMAPP and GMAPP4 give false.
	 */
	public static boolean isGmAppFamily(DeviceModel model) {
		return GMAPP3 == model || GMAPP2 == model || GMAPP5 == model
				|| GMPT2 == model || GMPT3 == model;
	}

	public static boolean isGmPtFamily(DeviceModel model) {
		return GMPT == model || GMPT2 == model || GMPT3 == model;
	}
}
