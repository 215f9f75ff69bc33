package com.braberix.api;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The shared-secret challenge: the answer to a challenge is Mx, fresh random bytes, and
 * Zx = HMAC-SHA256(secret, Mx followed by the challenge).
 */
class Crypto {

    private static final SecureRandom random = new SecureRandom();

    private Crypto() { }

    static class SecretHolder {
        final byte[] mx;
        final byte[] zx;

        SecretHolder(byte[] mx, byte[] zx) {
            this.mx = mx;
            this.zx = zx;
        }
    }

    static byte[] getRandomBytes(int count) {
        final byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Answers challenge with the secret key. Throws for an empty key.
     */
    static SecretHolder hmac(byte[] key, byte[] challenge) throws GeneralSecurityException {
        final byte[] mx = getRandomBytes(32);
        return new SecretHolder(mx, zx(key, mx, challenge));
    }

    /**
     * True when zx answers our challenge with mx and the secret key.
     */
    static boolean verifyHmac(byte[] challenge, byte[] mx, byte[] zx, byte[] key) throws GeneralSecurityException {
        return MessageDigest.isEqual(zx(key, mx, challenge), zx);
    }

    private static byte[] zx(byte[] key, byte[] mx, byte[] challenge) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(mx);
        return mac.doFinal(challenge);
    }
}
