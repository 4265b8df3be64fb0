/*
 * Turns a receipt queue JSON array into a numbered, multi-line German text summary. At most six
 * receipts are listed, each with a shortened payment ID, the amount in cents, the customer
 * counter, a shortened wallet ID and the timestamp. A trailing line counts the receipts not shown.
 */
package com.obnevia.devicetest;

import org.json.JSONArray;
import org.json.JSONObject;

final class TerminalQueueInspector {

    private static final int INT_MAX_VISIBLE_RECEIPTS = 6;

    private TerminalQueueInspector() {
    }

    /**
     * A null or empty queue renders as "-". Entries that are not objects get a placeholder line
     * but keep their position number.
     */
    static String summary(JSONArray arrQueue) {
        if (arrQueue == null || arrQueue.length() == 0) {
            return "-";
        }
        StringBuilder objBuilder = new StringBuilder();
        int intVisibleCount = Math.min(arrQueue.length(), INT_MAX_VISIBLE_RECEIPTS);
        for (int intIndex = 0; intIndex < intVisibleCount; intIndex++) {
            JSONObject objReceipt = arrQueue.optJSONObject(intIndex);
            if (objReceipt == null) {
                appendLine(objBuilder, intIndex + 1, "ungueltiges Receipt");
                continue;
            }
            appendLine(objBuilder, intIndex + 1, shortID(objReceipt.optString("strPaymentID", "-"))
                    + " | " + objReceipt.optInt("intAmountCent", 0) + " Cent"
                    + " | C" + objReceipt.optLong("intCustomerCounter", 0L)
                    + " | " + shortID(objReceipt.optString("strOfflineWalletID", "-"))
                    + " | " + objReceipt.optString("timeStampPayment", "-"));
        }
        // For example, a queue of 10 renders 6 lines plus "+ 4 weitere Receipt(s)".
        int intRemainingCount = arrQueue.length() - intVisibleCount;
        if (intRemainingCount > 0) {
            objBuilder.append('\n').append("+ ").append(intRemainingCount).append(" weitere Receipt(s)");
        }
        return objBuilder.toString();
    }

    /**
     * Values of up to 18 characters stay unchanged. Longer ones become their first 15 characters
     * plus "...", which is also 18 characters.
     */
    static String shortID(String strValue) {
        if (strValue == null || strValue.isEmpty()) {
            return "-";
        }
        if (strValue.length() <= 18) {
            return strValue;
        }
        return strValue.substring(0, 15) + "...";
    }

    /**
     * The newline is added before every line except the first, so there is no trailing newline.
     */
    private static void appendLine(StringBuilder objBuilder, int intNumber, String strLine) {
        if (objBuilder.length() > 0) {
            objBuilder.append('\n');
        }
        objBuilder.append(intNumber).append(". ").append(strLine);
    }
}
