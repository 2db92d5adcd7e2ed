package app.eft;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The frame checksum (CRC-16/CCITT) and the shared-secret challenge. A challenge is answered with
 * the challenge encrypted under the secret (AES-CBC with a random IV) and a MAC over that
 * (HMAC-SHA256), both keyed from the secret, so only a peer holding the same secret can answer.
 */
final class Checksum {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Checksum() {
    }

    /**
     * CRC-16/CCITT over data[from, to).
     */
    static int compute(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    static byte[] toBytes(int checksum) {
        return ByteUtils.toBytes(checksum, 2);
    }

    static int fromBytes(byte[] data) {
        return ByteUtils.bytesToInt(data);
    }

    static byte[] randomBytes(int count) {
        byte[] out = new byte[count];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * Answers a challenge: the code is the IV and the encrypted data, the signature the MAC over
     * the code.
     */
    static CryptoResult encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = randomBytes(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);

        byte[] code = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, code, 0, iv.length);
        System.arraycopy(encrypted, 0, code, iv.length, encrypted.length);
        return new CryptoResult(code, mac(key, code));
    }

    /**
     * True when code and signature are encrypt(key, challenge)'s code and signature.
     */
    static boolean verify(byte[] challenge, byte[] code, byte[] signature, byte[] key) throws GeneralSecurityException {
        if (code.length <= 16 || !MessageDigest.isEqual(mac(key, code), signature)) {
            return false;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(code, 0, 16));
        byte[] plain = cipher.doFinal(code, 16, code.length - 16);
        return MessageDigest.isEqual(plain, challenge);
    }

    private static SecretKeySpec aesKey(byte[] key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }

    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The MAC key is derived apart from the cipher key, and an empty secret still gives a key.
        mac.init(new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-512").digest(key), 32), "HmacSHA256"));
        return mac.doFinal(data);
    }

    static final class CryptoResult {
        final byte[] code;
        final byte[] signature;

        CryptoResult(byte[] code, byte[] signature) {
            this.code = code;
            this.signature = signature;
        }
    }
}
