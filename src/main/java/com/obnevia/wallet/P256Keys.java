/*
 * Handles P-256 (secp256r1) ECDSA keys and signatures in the text forms the protocol exchanges.
 * Public keys are URL-safe Base64 of the 65-byte uncompressed point, 0x04 then X then Y.
 * Signatures are URL-safe Base64 of the 64-byte r-then-s form. Keys come from a software generator
 * or from the Android Keystore under an alias, and loadAndroidPrivateKey finds a key only once one
 * exists there, for example after ensureAndroidSigningKey. signP1363 and verifyP1363 convert
 * between the JCA's DER-encoded ECDSA signatures and the fixed-width form through derToP1363 and
 * p1363ToDer.
 */
package com.obnevia.wallet;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

public final class P256Keys {

    private static final String STR_ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * P-256 coordinates, r and s are each 256 bits, which is 32 bytes.
     */
    private static final int INT_COORDINATE_BYTES = 32;

    private P256Keys() {}

    /**
     * The pair exists only in memory; this code does not store it.
     */
    public static KeyPair generateSoftwareKeyPair() throws Exception {
        KeyPairGenerator objGenerator = KeyPairGenerator.getInstance("EC");
        objGenerator.initialize(new ECGenParameterSpec("secp256r1"));
        return objGenerator.generateKeyPair();
    }

    public static PublicKey ensureAndroidSigningKey(String strAlias) throws Exception {
        KeyStore objKeyStore = KeyStore.getInstance(STR_ANDROID_KEY_STORE);
        // A KeyStore must be loaded before use. The Android Keystore takes a null parameter
        // because it has no file or password.
        objKeyStore.load(null);
        // An existing alias is reused, so repeated calls return the same public key and the spec
        // below applies only when the key is first created.
        if (objKeyStore.containsAlias(strAlias)) {
            return objKeyStore.getCertificate(strAlias).getPublicKey();
        }

        KeyPairGenerator objGenerator = KeyPairGenerator.getInstance("EC", STR_ANDROID_KEY_STORE);
        // SHA-256 is the only digest allowed, matching the SHA256withECDSA algorithm used by
        // signP1363. The key can be used without user authentication.
        KeyGenParameterSpec objSpec = new KeyGenParameterSpec.Builder(
                strAlias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build();
        objGenerator.initialize(objSpec);
        KeyPair objKeyPair = objGenerator.generateKeyPair();
        return objKeyPair.getPublic();
    }

    public static PrivateKey loadAndroidPrivateKey(String strAlias) throws Exception {
        KeyStore objKeyStore = KeyStore.getInstance(STR_ANDROID_KEY_STORE);
        objKeyStore.load(null);
        // Opened with a null password. For an alias with no entry, getKey returns null and so does
        // this method.
        return (PrivateKey) objKeyStore.getKey(strAlias, null);
    }

    public static String exportUncompressedPublicKey(PublicKey objPublicKey) {
        ECPublicKey objECKey = (ECPublicKey) objPublicKey;
        // fixedWidth makes each coordinate exactly 32 bytes, whatever length BigInteger gives it.
        byte[] binX = fixedWidth(objECKey.getW().getAffineX());
        byte[] binY = fixedWidth(objECKey.getW().getAffineY());
        byte[] binOut = new byte[1 + INT_COORDINATE_BYTES + INT_COORDINATE_BYTES];
        // 0x04 is the SEC1 prefix for an uncompressed point.
        binOut[0] = 0x04;
        System.arraycopy(binX, 0, binOut, 1, INT_COORDINATE_BYTES);
        System.arraycopy(binY, 0, binOut, 1 + INT_COORDINATE_BYTES, INT_COORDINATE_BYTES);
        return Base64Url.encode(binOut);
    }

    public static PublicKey importUncompressedPublicKey(String strPublicKey) throws Exception {
        byte[] binRaw = Base64Url.decode(strPublicKey);
        // Rejects wrong lengths and compressed points starting 0x02 or 0x03. Invalid Base64
        // characters already throw IllegalArgumentException inside decode.
        if (binRaw.length != 65 || (binRaw[0] & 0xff) != 0x04) {
            throw new InvalidKeySpecException("expected 65 byte uncompressed P-256 public key");
        }

        // Curve parameters are obtained by name from the provider rather than built by hand.
        AlgorithmParameters objParameters = AlgorithmParameters.getInstance("EC");
        objParameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec objEcSpec = objParameters.getParameterSpec(ECParameterSpec.class);

        byte[] binX = new byte[INT_COORDINATE_BYTES];
        byte[] binY = new byte[INT_COORDINATE_BYTES];
        System.arraycopy(binRaw, 1, binX, 0, INT_COORDINATE_BYTES);
        System.arraycopy(binRaw, 1 + INT_COORDINATE_BYTES, binY, 0, INT_COORDINATE_BYTES);

        // Signum 1 keeps coordinates whose first byte has the top bit set positive.
        ECPoint objPoint = new ECPoint(new BigInteger(1, binX), new BigInteger(1, binY));
        KeyFactory objFactory = KeyFactory.getInstance("EC");
        return objFactory.generatePublic(new ECPublicKeySpec(objPoint, objEcSpec));
    }

    public static String signP1363(PrivateKey objPrivateKey, String strCanonicalPayload) throws Exception {
        Signature objSignature = Signature.getInstance("SHA256withECDSA");
        objSignature.initSign(objPrivateKey);
        // The signer and the verifier must hash the UTF-8 bytes of the identical canonical string.
        objSignature.update(strCanonicalPayload.getBytes("UTF-8"));
        return Base64Url.encode(derToP1363(objSignature.sign()));
    }

    public static boolean verifyP1363(PublicKey objPublicKey, String strCanonicalPayload, String strSignature) throws Exception {
        Signature objVerifier = Signature.getInstance("SHA256withECDSA");
        objVerifier.initVerify(objPublicKey);
        objVerifier.update(strCanonicalPayload.getBytes("UTF-8"));
        // The JCA verifier expects DER, so the 64-byte form is rebuilt first. A signature that is
        // not 64 bytes throws instead of returning false.
        return objVerifier.verify(p1363ToDer(Base64Url.decode(strSignature)));
    }

    private static byte[] fixedWidth(BigInteger intValue) {
        // toByteArray is two's complement, so it can be 33 bytes with a leading 0x00 when the top
        // bit is set, or shorter than 32. The last up-to-32 bytes are copied right-aligned. For
        // example, a 31-byte value gets one zero byte in front.
        byte[] binValue = intValue.toByteArray();
        byte[] binOut = new byte[INT_COORDINATE_BYTES];
        int intCopy = Math.min(binValue.length, INT_COORDINATE_BYTES);
        System.arraycopy(binValue, binValue.length - intCopy, binOut, INT_COORDINATE_BYTES - intCopy, intCopy);
        return binOut;
    }

    private static byte[] derToP1363(byte[] binDer) {
        // A 64-byte input is returned unchanged, as if it were already r followed by s.
        if (binDer.length == INT_COORDINATE_BYTES * 2) {
            return binDer;
        }
        // Skips the SEQUENCE header. In short form, tag 0x30 and one length byte put r at offset
        // 2. In long form, 0x81 followed by a length byte gives (0x81 & 0x7f) + 2 = 3.
        int intOffset = 2;
        if ((binDer[1] & 0x80) != 0) {
            intOffset = (binDer[1] & 0x7f) + 2;
        }
        DerInteger objR = readDerInteger(binDer, intOffset);
        // s begins immediately after r's value bytes.
        DerInteger objS = readDerInteger(binDer, objR.intNext);
        byte[] binOut = new byte[INT_COORDINATE_BYTES * 2];
        System.arraycopy(trimOrPad(objR.binValue), 0, binOut, 0, INT_COORDINATE_BYTES);
        System.arraycopy(trimOrPad(objS.binValue), 0, binOut, INT_COORDINATE_BYTES, INT_COORDINATE_BYTES);
        return binOut;
    }

    private static byte[] p1363ToDer(byte[] binP1363) {
        if (binP1363.length != INT_COORDINATE_BYTES * 2) {
            throw new IllegalArgumentException("P1363 signature must be 64 bytes");
        }
        byte[] binR = derInteger(binP1363, 0);
        byte[] binS = derInteger(binP1363, INT_COORDINATE_BYTES);
        int intLength = binR.length + binS.length;
        byte[] binHeader;
        // Each rebuilt integer is at most 35 bytes (tag, length, pad and 32 value bytes), so two
        // of them total at most 70 and fit the one-byte short form.
        if (intLength < 128) {
            binHeader = new byte[]{0x30, (byte) intLength};
        } else {
            binHeader = new byte[]{0x30, (byte) 0x81, (byte) intLength};
        }
        byte[] binOut = new byte[binHeader.length + intLength];
        System.arraycopy(binHeader, 0, binOut, 0, binHeader.length);
        System.arraycopy(binR, 0, binOut, binHeader.length, binR.length);
        System.arraycopy(binS, 0, binOut, binHeader.length + binR.length, binS.length);
        return binOut;
    }

    private static DerInteger readDerInteger(byte[] binDer, int intOffset) {
        // Expects tag 0x02 (INTEGER) with a single short-form length byte.
        if (binDer[intOffset] != 0x02) {
            throw new IllegalArgumentException("DER integer expected");
        }
        int intLength = binDer[intOffset + 1] & 0xff;
        byte[] binValue = new byte[intLength];
        System.arraycopy(binDer, intOffset + 2, binValue, 0, intLength);
        return new DerInteger(binValue, intOffset + 2 + intLength);
    }

    private static byte[] trimOrPad(byte[] binValue) {
        int intStart = 0;
        // Drops leading zero bytes only while the value is longer than 32. For example, a 33-byte
        // r with a 0x00 sign byte becomes 32 bytes, and a 31-byte r is left-padded with one zero
        // byte.
        while (binValue.length - intStart > INT_COORDINATE_BYTES && binValue[intStart] == 0) {
            intStart++;
        }
        int intLength = binValue.length - intStart;
        if (intLength > INT_COORDINATE_BYTES) {
            throw new IllegalArgumentException("ECDSA integer too long");
        }
        byte[] binOut = new byte[INT_COORDINATE_BYTES];
        System.arraycopy(binValue, intStart, binOut, INT_COORDINATE_BYTES - intLength, intLength);
        return binOut;
    }

    private static byte[] derInteger(byte[] binP1363, int intOffset) {
        int intStart = intOffset;
        // Strips leading zero bytes, since DER integers use minimal length. An all-zero value
        // would leave length 0, so it is encoded as a single zero byte.
        while (intStart < intOffset + INT_COORDINATE_BYTES && binP1363[intStart] == 0) {
            intStart++;
        }
        int intLength = intOffset + INT_COORDINATE_BYTES - intStart;
        if (intLength == 0) {
            intLength = 1;
            intStart = intOffset + INT_COORDINATE_BYTES - 1;
        }
        // A value whose first byte has the top bit set would read as negative in DER, so a 0x00 is
        // inserted. For example, r starting 0x9A becomes 02 21 00 9A followed by the other 31
        // bytes.
        boolean bolNeedsPadding = (binP1363[intStart] & 0x80) != 0;
        byte[] binOut = new byte[intLength + 2 + (bolNeedsPadding ? 1 : 0)];
        int intDataOffset = 0;
        binOut[intDataOffset++] = 0x02;
        binOut[intDataOffset++] = (byte) (intLength + (bolNeedsPadding ? 1 : 0));
        if (bolNeedsPadding) {
            binOut[intDataOffset++] = 0x00;
        }
        System.arraycopy(binP1363, intStart, binOut, intDataOffset, intLength);
        return binOut;
    }

    /**
     * Holds one parsed INTEGER's value bytes and the offset where the next DER element starts.
     */
    private static final class DerInteger {
        final byte[] binValue;
        final int intNext;

        DerInteger(byte[] binValue, int intNext) {
            this.binValue = binValue;
            this.intNext = intNext;
        }
    }
}
