/*
 * Decodes H.264 frames on a hardware MediaCodec that renders straight to a Surface. init creates,
 * configures and starts the codec with built-in parameter sets. decodeFrame then queues one frame
 * and takes at most one decoded frame per call, updating size and frame-rate figures, and release
 * stops the codec and resets that state. These methods touch the codec only while holding the
 * per-instance lock, and a static lock stops two instances from configuring at the same moment.
 */
package com.syrevio.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HwH264Decoder {
	
	private static final Object sInstanceLock = new Object();
	
	private static int instanceCount = 0;
	/**
	 * Field initializers run before the constructor body, so the first instance is tagged
	 * "HwH264Decoder0" and the second "HwH264Decoder1".
	 */
	private final String TAG = new StringBuilder("HwH264Decoder").append(instanceCount).toString();
	
	private boolean debug = false;
	
	private MediaCodec codec = null;
	private MediaFormat format = null;
	private Surface surface;
	private ByteBuffer[] inputBuffers = null;
	private MediaCodec.BufferInfo bufferInfo = null;

	private boolean initialized = false;
	private final Object lock = new Object();
	private int width = 0, height = 0;
	private int frameCount = 0;
	private long startTime = 0;
	private double fps = 0;

	public HwH264Decoder() {
		++instanceCount;
	}

	/**
	 * Returns 0 when not initialized and a non-negative buffer index once a frame is rendered.
	 * When no frame came out it returns a negative MediaCodec INFO_ code or 5116. When the codec
	 * throws IllegalStateException it returns the last index obtained.
	 */
	public int decodeFrame(byte[] data, long timestamp) {
		int index = 0;
		synchronized (lock) {
			if (!initialized)
				return 0;

			int bufIdx = -1;			
			try{
				// Waits up to 10 ms for an input slot. If none frees up, the frame is skipped, but
				// pending output is still collected below.
				bufIdx = codec.dequeueInputBuffer(10000);
			}catch (IllegalStateException e) {
				Log.e(TAG, "decodeFrame, dequeueInputBuffer IllegalStateException:" + e.toString());
				return bufIdx;
			}
			

			if (bufIdx >= 0) {
				try{
					ByteBuffer dstByteBuffer;
					// Below API 21 the input buffers come from the array cached in init; newer
					// levels ask the codec for each index.
					if (Build.VERSION.SDK_INT < 21) {
						dstByteBuffer = inputBuffers[bufIdx];   
						dstByteBuffer.clear();
					} else {
						dstByteBuffer = codec.getInputBuffer(bufIdx);
					}
					dstByteBuffer.put(data, 0, data.length);
					codec.queueInputBuffer(bufIdx, 0, data.length, timestamp, 0);				
				}catch (IllegalStateException e) {
					Log.e(TAG, "decodeFrame, dequeueInputBuffer IllegalStateException:" + e.toString());
					return bufIdx;
				}				
			}

			try{
				// Waits up to 100 ms for one decoded frame; any further ready frames are picked up
				// on later calls.
				index = codec.dequeueOutputBuffer(bufferInfo, 100000);
			}catch (IllegalStateException e) {
				Log.e(TAG, "decodeFrame, dequeueOutputBuffer IllegalStateException:" + e.toString());
				return index;
			}

			switch (index) {
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				MediaFormat dstMediaFormat = codec.getOutputFormat();
				width = dstMediaFormat.getInteger("width");
				height = dstMediaFormat.getInteger("height");
				// Clamps the height, so a coded height of 1088 is reported as 1080.
				if(height > 1080)
					height = 1080;
				Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED " + codec.getOutputFormat());
				break;

			case MediaCodec.INFO_TRY_AGAIN_LATER:
				Log.w(TAG, "dequeueOutputBuffer timed out! size:"+bufferInfo.size);
				// nothing decoded yet: report a dedicated status code to the caller
				if(bufferInfo.size == 0)
					index = 5116;
				break;

			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				break;

			default: 
				// The first rendered frame starts the clock, and every 15th frame updates fps: 30
				// frames over 2000 ms gives 15.0. The division is done in double, so a zero
				// elapsed time gives infinity, not an exception.
				if (frameCount == 0) {
					startTime = System.currentTimeMillis();
				} else if ((frameCount%15) == 0) {
					long diffTime = System.currentTimeMillis() - startTime;
					fps = (double)(frameCount * 1000) / diffTime;
				}
				frameCount++;
				try{
					// Passing true renders the buffer to the configured surface.
					codec.releaseOutputBuffer(index, true);
				}catch (IllegalStateException e) {
					Log.e(TAG, "decodeFrame, Release output buffer IllegalStateException:" + e.toString());
					return index;
				}
			}
		}
		return index;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public double getFps() {
		return fps;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Returns true without doing anything when already initialized, when surface is null, or when
	 * it is the surface already stored. It returns false only when creating or configuring the
	 * codec fails.
	 */
	public boolean init(Surface surface, int width, int height) {
		synchronized (lock) {
			if (initialized) {
				return true;
			}

			if (surface == null || this.surface == surface)
				return true;

			// Create MediaCodec
			try{
				codec = MediaCodec.createDecoderByType("video/avc");
			}catch (IOException e) {
				Log.e(TAG, "Create decoder exception:" + e.toString());
				return false;
			}
			

			format = MediaFormat.createVideoFormat("video/avc", width, height);
			byte[] sps = {0, 0, 0, 1, 103, 100, 0, 40, -84, 52, -59, 1, -32, 17, 31, 120, 11, 80, 16, 16, 31, 0, 0, 3, 3,
					-23, 0, 0, -22, 96, -108 };
			byte[] pps = {0, 0, 0, 1, 104, -18, 60, -128 };
			format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
			
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1080);
			
			if(Build.VERSION.SDK_INT < 20){
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
			}

			if (debug)
				Log.d(TAG, "Create format width=" + width + " height" + height + "\n" + "mime="
						+ format.getString("mime") + "\n" + "csd-0=" + format.getByteBuffer("csd-0") + "\n"
						+ "csd-1=" + format.getByteBuffer("csd-1") + "\n" + "max input size="
						+ format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
			
			// The static lock makes configure calls run one at a time across all instances.
			synchronized(sInstanceLock){
				try{
					codec.configure(format, surface, null, 0);
				} catch (IllegalStateException e) {
					Log.e(TAG, "Configure media IllegalStateException:" + e.toString());
					// A failed configure frees and nulls the codec, so initialized stays false and
					// a later init can retry.
					codec.release();
					codec = null;
					return false;
				}
			}
			
			codec.start();

			if (Build.VERSION.SDK_INT < 21) {
				inputBuffers = codec.getInputBuffers();
			}
			bufferInfo = new MediaCodec.BufferInfo();

			this.surface  = surface;
			initialized = true;

			if (debug)
				Log.d(TAG, "MediaCodec created, Start decoder!!! ");
			
			// The sleep happens while the lock is still held, so decodeFrame and release wait as
			// well; an interruption is ignored.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {			
			}
		}
		return true;
	}

	/**
	 * Zeroes the statistics so the getters read 0 again, and clears surface so init accepts the
	 * same surface next time. The codec is released even if stop throws.
	 */
	public void release() {
		synchronized (lock) {
			if (initialized) {
				Log.d(TAG, "uninit");
				frameCount = 0;
				width = 0;
				height = 0;
				fps = 0;
				format = null;
				try {
					codec.stop();
				} catch (IllegalStateException e) {
					Log.e(TAG, "Stop decoder IllegalStateException:" + e.toString());
				}
				codec.release();
				initialized = false;
				surface = null;
			}
		}
	}
}
