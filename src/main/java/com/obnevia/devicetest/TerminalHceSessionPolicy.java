/*
 * Small predicates that decide whether an HCE session can be prepared and whether an ack package
 * is kept.
 */
package com.obnevia.devicetest;

final class TerminalHceSessionPolicy {

    private TerminalHceSessionPolicy() {
    }

    /**
     * Either package alone is enough; a value made only of whitespace counts as absent.
     */
    static boolean canPrepareHceSession(String strChallengePackageJSON, String strAckPackageJSON) {
        return !isBlank(strChallengePackageJSON) || !isBlank(strAckPackageJSON);
    }

    static boolean shouldKeepAckPackage(boolean bolGuestAckOpen) {
        return bolGuestAckOpen;
    }

    private static boolean isBlank(String strValue) {
        return strValue == null || strValue.trim().isEmpty();
    }
}
