/*
 * Decides whether a guest wallet reset needs typed confirmation and whether a given confirmation
 * is enough. Any sign of wallet state requires it: a wallet id, a reserve, local spending, a
 * nonzero counter or receipts. The expected token is the trimmed wallet id, or the literal RESET
 * when there is no id.
 */
package com.obnevia.devicetest;

final class GuestWalletResetPolicy {

    private GuestWalletResetPolicy() {
    }

    static boolean needsConfirmation(String strOfflineWalletID,
                                     int intReserveCent,
                                     int intLocalSpentCent,
                                     int intCounter,
                                     int intCustomerReceiptCount) {
        // Any one condition is enough; a null or whitespace-only id counts as no id.
        return (strOfflineWalletID != null && !strOfflineWalletID.trim().isEmpty())
                || intReserveCent > 0
                || intLocalSpentCent > 0
                || intCounter > 0
                || intCustomerReceiptCount > 0;
    }

    /**
     * For example, "  w7 " gives "w7", while null or "  " gives "RESET". RESET is what a wallet
     * with a reserve but no id must type.
     */
    static String resetConfirmationToken(String strOfflineWalletID) {
        return strOfflineWalletID == null || strOfflineWalletID.trim().isEmpty()
                ? "RESET"
                : strOfflineWalletID.trim();
    }

    static boolean canResetGuestWallet(String strConfirmation,
                                       String strOfflineWalletID,
                                       int intReserveCent,
                                       int intLocalSpentCent,
                                       int intCounter,
                                       int intCustomerReceiptCount) {
        if (!needsConfirmation(strOfflineWalletID,
                intReserveCent,
                intLocalSpentCent,
                intCounter,
                intCustomerReceiptCount)) {
            return true;
        }
        // A missing id does not block a reset here, unlike in the release policy; the token falls
        // back to RESET. The comparison is case-sensitive, so "reset" is refused.
        String strExpected = resetConfirmationToken(strOfflineWalletID);
        String strActual = strConfirmation == null ? "" : strConfirmation.trim();
        return strExpected.equals(strActual);
    }
}
