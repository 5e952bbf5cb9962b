package com.syrevio.util;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native H.264 codec library (libH264Codec), which can't be had here. It hands
 * the decoding on to jcodec's pure-Java H264Decoder (org.jcodec:jcodec) and gives the picture as
 * ARGB pixels, one big-endian int each.
 */
public class H264Codec {
    private static H264Decoder decoder = null;
    private static byte[][] planes = null;

    /** Returns a handle (0), or -1. */
    public static synchronized int InitCodec(byte type) {
        decoder = new H264Decoder();
        planes = null;
        return 0;
    }

    public static synchronized int UninitCodec() {
        decoder = null;
        planes = null;
        return 0;
    }

    /**
     * Decodes the Annex-B access unit in in[0..length) into out. result gets the width and
     * height. Returns the bytes written, 0 when no picture came out or out is too small, -1 when
     * the codec is not initialized.
     */
    public static synchronized int H264Decode(byte[] out, byte[] in, int length, int[] result) {
        if (decoder == null) {
            return -1;
        }
        if (planes == null) {
            planes = new byte[3][1920 * 1088];
        }
        Picture pic;
        try {
            pic = decoder.decodeFrame(ByteBuffer.wrap(in, 0, length), planes);
        } catch (RuntimeException e) {
            return 0;
        }
        if (pic == null) {
            return 0;
        }
        int w = pic.getCroppedWidth();
        int h = pic.getCroppedHeight();
        result[0] = w;
        result[1] = h;
        if (out.length < w * h * 4) {
            return 0;
        }
        boolean fullRange = pic.getColor() == ColorSpace.YUV420J;
        byte[] y = pic.getPlaneData(0);
        byte[] u = pic.getPlaneData(1);
        byte[] v = pic.getPlaneData(2);
        int stride = pic.getPlaneWidth(0);
        int cStride = pic.getPlaneWidth(1);
        int pos = 0;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // jcodec keeps samples offset by -128
                int yy = y[row * stride + col] + 128;
                int cb = u[(row >> 1) * cStride + (col >> 1)];
                int cr = v[(row >> 1) * cStride + (col >> 1)];
                if (!fullRange) {
                    yy = (yy - 16) * 255 / 219;
                }
                out[pos++] = (byte) 0xFF;
                out[pos++] = (byte) clip(yy + (1402 * cr) / 1000);
                out[pos++] = (byte) clip(yy - (344 * cb + 714 * cr) / 1000);
                out[pos++] = (byte) clip(yy + (1772 * cb) / 1000);
            }
        }
        return pos;
    }

    private static int clip(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
