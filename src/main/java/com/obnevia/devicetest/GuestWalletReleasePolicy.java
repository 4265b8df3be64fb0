/*
 * Decides whether an offline guest wallet may be released. A wallet with no local spending and no
 * customer receipts is released without confirmation; otherwise the typed confirmation must equal
 * the wallet id.
 */
package com.obnevia.devicetest;

final class GuestWalletReleasePolicy {

    private GuestWalletReleasePolicy() {
    }

    static boolean needsConfirmation(int intLocalSpentCent, int intCustomerReceiptCount) {
        return intLocalSpentCent > 0 || intCustomerReceiptCount > 0;
    }

    static boolean canReleaseWallet(String strConfirmation,
                                    String strOfflineWalletID,
                                    int intLocalSpentCent,
                                    int intCustomerReceiptCount) {
        if (!needsConfirmation(intLocalSpentCent, intCustomerReceiptCount)) {
            return true;
        }
        // Both sides are trimmed, so " w1 " is confirmed by "w1". A null or blank wallet id blocks
        // release outright, because there is no token to confirm against.
        String strExpected = strOfflineWalletID == null ? "" : strOfflineWalletID.trim();
        if (strExpected.isEmpty()) {
            return false;
        }
        String strActual = strConfirmation == null ? "" : strConfirmation.trim();
        return strExpected.equals(strActual);
    }
}
