/*
 * Chooses the server public key to store with a wallet. The event config key and the certificate's
 * key must both be non-blank and equal after trimming. The event config's trimmed value is
 * returned; every other case throws IllegalStateException.
 */
package com.obnevia.devicetest;

final class GuestWalletStoragePolicy {

    private GuestWalletStoragePolicy() {
    }

    static String trustedServerPublicKeyForWallet(String strEventConfigServerPublicKey,
                                                  String strCertificateServerPublicKey) {
        if (strEventConfigServerPublicKey == null || strEventConfigServerPublicKey.trim().isEmpty()) {
            throw new IllegalStateException("event config server public key is missing before wallet storage");
        }
        if (strCertificateServerPublicKey == null || strCertificateServerPublicKey.trim().isEmpty()) {
            throw new IllegalStateException("wallet certificate server public key is missing");
        }
        // Both keys are trimmed before the comparison, so surrounding whitespace alone never
        // causes a mismatch; the rest must match exactly.
        String strTrustedServerPublicKey = strEventConfigServerPublicKey.trim();
        if (!strTrustedServerPublicKey.equals(strCertificateServerPublicKey.trim())) {
            throw new IllegalStateException("wallet certificate server key does not match stored event config");
        }
        return strTrustedServerPublicKey;
    }
}
