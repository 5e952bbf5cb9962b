/*
 * Serializes calls into the native H264Codec through one synchronized method. It creates the codec
 * on first use and re-creates it whenever the type, or a non-null user, differs from the last one.
 */
package com.syrevio.util;

import android.util.Log;

public class SynchronizedH264Decoder {

	private String owner = "";
	private int type = 1;
	private int handle = -1;
	
	synchronized public int decode(String user, int typeId, byte[] outBuf, byte[] inBuf, int width, int[] decResult) {
		if (inBuf.length <= 0 || outBuf.length <= 0)
			return -1;

		if (handle < 0) {			
			handle = H264Codec.InitCodec((byte)1);
			if (handle < 0)
				return -1;
		}

		// A first call with user "cam" and type 2 inits the codec, then sees 2 != 1 and re-inits,
		// recording "cam" and 2. A null user never triggers this.
		if (typeId != type || (user != null && !user.equals(owner))) {
			H264Codec.UninitCodec();
			this.handle = H264Codec.InitCodec((byte) 1);
			Log.v("SynchronizedH264", "Owner changed, " + owner + " -> " + user + " type " + type + " -> " + typeId + " init=" + this.handle);

			if (this.handle < 0)
				return -1;
			owner = user;
			type = typeId;
		}

		return H264Codec.H264Decode(outBuf, inBuf, width, decResult);

	}
}
