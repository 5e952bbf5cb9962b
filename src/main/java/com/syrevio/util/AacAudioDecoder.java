/*
 * Decodes AAC frames with a platform MediaCodec and plays the decoded PCM through an AudioTrack
 * that the caller hands in. init stores that track and then configures and starts the codec, so
 * writeSamples can only be used after init. Each writeSamples call queues at most one input frame
 * and drains the output buffers that are ready, writing each straight to the track. release frees
 * both the codec and the track.
 */
package com.syrevio.util;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import camera.protocol.ByteUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacAudioDecoder {
	private static final String TAG = "a";

	/**
	 * Fixed at mono; getCsd0 and the codec format both read it.
	 */
	private int channelCount = 1;
	private int sampleRate;
	private MediaCodec codec;
	private AudioTrack audioTrack;
	private int noOutputCount = 0;

	public AacAudioDecoder(int sam) {
		sampleRate = sam;
	}

	/**
	 * Maps a rate to its index in the MPEG-4 sampling frequency table, so 16000 gives 8; any rate
	 * not listed falls through to 0, the same index as 96000.
	 */
	private byte sampleRateIndex(int sampleRate) {
		byte index = 0;
		switch (sampleRate) {
		case 96000:
			index = 0;
			break;
		case 88200:
			index = 1;
			break;
		case 64000:
			index = 2;
			break;
		case 48000:
			index = 3;
			break;
		case 44100:
			index = 4;
			break;
		case 32000:
			index = 5;
			break;
		case 24000:
			index = 6;
			break;
		case 22050:
			index = 7;
			break;
		case 16000:
			index = 8;
			break;
		case 12000:
			index = 9;
			break;
		case 11025:
			index = 10;
			break;
		case 8000:
			index = 11;
			break;
		case 7350:
			index = 12;
			break;
		}
		return index;
	}

	private boolean startDecoder() {

		try {
			codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
			MediaFormat format = new MediaFormat();
			format.setString("mime", "audio/mp4a-latm");
			format.setInteger("channel-count", channelCount);
			format.setInteger("sample-rate", sampleRate);
			format.setInteger("bitrate", 128000);
			format.setInteger("is-adts", 1);
			format.setInteger("aac-profile", 2);
			// csd-0 carries the two-byte AudioSpecificConfig built by getCsd0 from sampleRate and
			// channelCount.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(getCsd0()));
			codec.configure(format, null, null, 0);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (codec == null) {
			return false;
		} else {
			codec.start();
			return true;
		}
	}

	public void writeSamples(byte[] data, int offset, int size) {
		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		ByteBuffer[] outputBuffers = codec.getOutputBuffers();
		try {
			// A timeout of 0 means no waiting: if every input buffer is busy, the frame is dropped
			// without notice.
			int inputBufIndex = codec.dequeueInputBuffer(0L);
			if (inputBufIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
				inputBuffer.clear();
				inputBuffer.put(data, offset, size);
				codec.queueInputBuffer(inputBufIndex, 0, size, 0, 0);
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// Draining goes on until the codec reports no ready buffer or an INFO_ status. Both
			// are negative, so either one ends the loop below.
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
			if (outputBufferIndex < 0) {
				noOutputCount++;
			}
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				byte[] outData = new byte[bufferInfo.size];
				outputBuffer.get(outData);
				outputBuffer.clear();
				audioTrack.write(outData, 0, bufferInfo.size);
				codec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Packs the AAC-LC config as 5 bits of object type 2, 4 bits of rate index and 4 bits of
	 * channel count. For 16000 Hz mono the index is 8, so b1 = 0x10 | (8 >> 1) = 0x14 and b2 = (1
	 * << 3) | ((8 & 1) << 7) = 0x08.
	 */
	public byte[] getCsd0() {
		byte sri = sampleRateIndex(sampleRate);

		byte b1 = 0x10;
		b1 |= (sri >> 1);
		byte b2 = 0;
		byte ch = (byte) channelCount;
		b2 = (byte) ((ch << 3) | ((sri & 0x01) << 7));

		byte[] rawCsd = new byte[2];
		rawCsd[0] = b1;
		rawCsd[1] = b2;

		Log.d(TAG, "getAacCsd0(), sample rate=" + sampleRate + " channel="
				+ channelCount + " raw=" + ByteUtils.toHexSpaced(rawCsd));

		return rawCsd;
	}

	/**
	 * The decoder takes over the track, because release() releases it.
	 */
	public void init(AudioTrack track) {
		audioTrack = track;

		startDecoder();
	}

	public void release() {
		try {
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
			if (codec != null) {
				codec.stop();
				codec.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
