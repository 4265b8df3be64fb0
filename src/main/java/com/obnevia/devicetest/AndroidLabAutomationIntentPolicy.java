/*
 * Defines the intent extra keys and action names for lab automation, and maps a raw action string
 * onto one of the seven known actions. normalizedAction trims and lowercases its input and returns
 * it only when it equals a known action name. Anything else, including null, becomes the empty
 * string, so callers can treat empty as "no recognized action".
 */
package com.obnevia.devicetest;

final class AndroidLabAutomationIntentPolicy {
  static final String STR_EXTRA_ACTION = "strLabAction";
  static final String STR_ACTION_PREPARE_GUEST = "prepare-guest";
  static final String STR_ACTION_RELEASE_GUEST = "release-guest";
  static final String STR_ACTION_SYNC_TERMINAL = "sync-terminal";
  static final String STR_ACTION_PREPARE_TERMINAL_HCE_CHARGE = "prepare-terminal-hce-charge";
  static final String STR_ACTION_PREPARE_TERMINAL = "prepare-terminal";
  static final String STR_ACTION_ACTIVATE_TERMINAL_READER = "activate-terminal-reader";
  static final String STR_ACTION_CHECK_BACKEND = "check-backend";
  static final String STR_EXTRA_GUEST_SETUP_PAYLOAD = "strGuestSetupPayload";
  static final String STR_EXTRA_AMOUNT_CENT = "intAmountCent";
  static final String STR_EXTRA_OPERATOR_PIN = "strOperatorPIN";
  static final String STR_EXTRA_TERMINAL_PUBLIC_KEY = "strTerminalPublicKey";
  static final String STR_GUEST_SETUP_BEGIN = "OBNEVIA_ANDROID_GUEST_SETUP_BEGIN";
  static final String STR_GUEST_SETUP_END = "OBNEVIA_ANDROID_GUEST_SETUP_END";

  private AndroidLabAutomationIntentPolicy() {
  }

  static String normalizedAction(String strAction) {
    if (strAction == null) {
      return "";
    }

    // Lowercasing uses the default locale, so " Prepare-Guest " becomes "prepare-guest" and
    // matches.
    String strNormalized = strAction.trim().toLowerCase();
    if (STR_ACTION_PREPARE_GUEST.equals(strNormalized)
        || STR_ACTION_RELEASE_GUEST.equals(strNormalized)
        || STR_ACTION_SYNC_TERMINAL.equals(strNormalized)
        || STR_ACTION_PREPARE_TERMINAL_HCE_CHARGE.equals(strNormalized)
        || STR_ACTION_PREPARE_TERMINAL.equals(strNormalized)
        || STR_ACTION_ACTIVATE_TERMINAL_READER.equals(strNormalized)
        || STR_ACTION_CHECK_BACKEND.equals(strNormalized)) {
      return strNormalized;
    }

    // Unknown actions give the same empty result as null.
    return "";
  }
}
