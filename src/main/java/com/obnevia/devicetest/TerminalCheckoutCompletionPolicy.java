/*
 * Decides whether a received receipt finishes the checkout currently in progress by comparing
 * history growth and the terminal nonce.
 */
package com.obnevia.devicetest;

import org.json.JSONObject;

final class TerminalCheckoutCompletionPolicy {

    private TerminalCheckoutCompletionPolicy() {
    }

    static boolean receiptCompletesCurrentCheckout(JSONObject objReceipt,
                                                   String strCheckoutNonce, int intHistoryLength,
                                                   int intBaselineCount) {
        // The history must have grown past the baseline. With a baseline of 3, a length of 3
        // returns false and a length of 4 goes on to the nonce check.
        if (objReceipt == null || intHistoryLength <= intBaselineCount) {
            return false;
        }
        final String strExpectedNonce = strCheckoutNonce == null
                ? "" : strCheckoutNonce.trim();
        if (strExpectedNonce.isEmpty()) {
            // Without a checkout nonce no receipt can be matched to the checkout.
            return false;
        }
        // Only the expected nonce is trimmed; the receipt's strTerminalNonce must match it
        // exactly.
        return strExpectedNonce.equals(
                objReceipt.optString("strTerminalNonce", ""));
    }
}
