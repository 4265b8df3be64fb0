/*
 * Stateless rules for the terminal's offline receipt queue: keeping a batch ID, deciding when to
 * clear after sync, gating new NFC charges and confirming a reset. It also supplies the label and
 * colours for a receipt's sync state.
 */
package com.obnevia.devicetest;

final class TerminalQueuePolicy {

    private TerminalQueuePolicy() {
    }

    /**
     * A non-empty existing batch ID always wins, and a null requested ID becomes an empty string.
     */
    static String chooseBatchID(String strExistingBatchID, String strRequestedBatchID) {
        if (strExistingBatchID != null && !strExistingBatchID.isEmpty()) {
            return strExistingBatchID;
        }
        return strRequestedBatchID == null ? "" : strRequestedBatchID;
    }

    /**
     * For example, 5 queued with 3 accepted, 2 duplicates and 0 rejected returns true. Any
     * rejection, or an empty queue, returns false.
     */
    static boolean shouldClearAfterSync(int intQueueCount, int intAccepted, int intDuplicates, int intRejected) {
        return intQueueCount > 0 && intRejected == 0 && intAccepted + intDuplicates >= intQueueCount;
    }

    static boolean canStartNewNfcCharge(boolean bolQueueSyncStarted, boolean bolGuestAckOpen) {
        return !bolQueueSyncStarted && !bolGuestAckOpen;
    }

    static String resetConfirmationToken(String strBatchID) {
        if (strBatchID == null || strBatchID.trim().isEmpty()) {
            return "RESET";
        }
        return strBatchID.trim();
    }

    /**
     * An empty queue can always be reset. Otherwise the trimmed confirmation must match the
     * trimmed batch ID exactly, with case counting, or must be "RESET" when there is no batch ID.
     */
    static boolean canResetQueue(String strConfirmation, String strBatchID, int intQueueCount) {
        if (intQueueCount <= 0) {
            return true;
        }
        String strExpected = resetConfirmationToken(strBatchID);
        String strActual = strConfirmation == null ? "" : strConfirmation.trim();
        return strExpected.equals(strActual);
    }

    static String receiptSyncLabel(boolean bolReceiptQueued) {
        return bolReceiptQueued ? "Wartet auf Sync" : "Synchron";
    }

    /**
     * Hex colours paired with receiptSyncTextColor, pale yellow while queued and pale green once
     * synced.
     */
    static String receiptSyncFillColor(boolean bolReceiptQueued) {
        return bolReceiptQueued ? "#FFF0C2" : "#E5F7D6";
    }

    static String receiptSyncTextColor(boolean bolReceiptQueued) {
        return bolReceiptQueued ? "#735600" : "#31521E";
    }
}
