package com.syrevio.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native AES codec of the original app: AES-128 (ECB, no padding) on the JDK's
 * javax.crypto. The key is the first 16 bytes of the given key, zero-padded when shorter (the
 * camera password is used as a key as it is typed).
 */
public class AESCodec {

    public static void AES_Init() {
    }

    public static void AES_Deinit() {
    }

    /** Encrypts len bytes (a multiple of 16) of in into out; returns len, or -1 on failure. */
    public static int AES_Encrypt(int bits, byte[] in, int len, byte[] key, int keyLen, byte[] out) {
        return run(Cipher.ENCRYPT_MODE, bits, in, len, key, keyLen, out);
    }

    /** Decrypts len bytes (a multiple of 16) of in into out; returns len, or -1 on failure. */
    public static int AES_Decrypt(int bits, byte[] in, int len, byte[] key, int keyLen, byte[] out) {
        return run(Cipher.DECRYPT_MODE, bits, in, len, key, keyLen, out);
    }

    private static int run(int mode, int bits, byte[] in, int len, byte[] key, int keyLen, byte[] out) {
        if (bits != 128 || len <= 0 || len % 16 != 0) {
            return -1;
        }
        byte[] k = new byte[16];
        System.arraycopy(key, 0, k, 0, Math.min(16, Math.min(keyLen, key.length)));
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, "AES"));
            return cipher.doFinal(in, 0, len, out, 0);
        } catch (Exception e) {
            return -1;
        }
    }
}
