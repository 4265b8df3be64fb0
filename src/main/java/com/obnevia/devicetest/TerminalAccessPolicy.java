/*
 * Pure checks for the terminal operator PIN format and for whether the terminal may be used.
 */
package com.obnevia.devicetest;

final class TerminalAccessPolicy {

    private TerminalAccessPolicy() {
    }

    /**
     * The whole string must be 4 to 8 ASCII digits, so "123" and "12a4" fail while "00001234"
     * passes.
     */
    static boolean isValidOperatorPIN(String strPIN) {
        return strPIN != null && strPIN.matches("[0-9]{4,8}");
    }

    static boolean canUseTerminal(boolean bolPINConfigured, boolean bolTerminalUnlocked) {
        return bolPINConfigured && bolTerminalUnlocked;
    }
}
