/*
 * Builds an 8-byte request from a channel and a mode by filling a RequestParams holder and
 * serialising it. enabled stays at its default of true on this path.
 */
package camera.protocol;

import java.util.Arrays;

public class RequestBuilder {

    public static class RequestParams {
        public boolean enabled = true;
        public int channel = 0;
        public int mode = 0;
    }

    public static byte[] buildRequest(int channel, int mode) {
        RequestParams params = new RequestParams();
        params.channel = channel;
        params.mode = mode;
        return toBytes(params);
    }

    /**
     * Byte 0 holds the enabled flag, byte 1 the channel and byte 2 the mode, each cut to its low
     * eight bits; bytes 3–7 are zero.
     */
    private static byte[] toBytes(RequestParams params) {
        byte[] result = new byte[8];
        Arrays.fill(result, (byte) 0);
        result[0] = (byte) (params.enabled ? 1 : 0);
        result[1] = (byte) params.channel;
        result[2] = (byte) params.mode;
        return result;
    }
}
