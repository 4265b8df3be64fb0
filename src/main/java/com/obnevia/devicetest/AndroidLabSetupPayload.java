/*
 * Builds and parses a small plain-text setup block that carries a backend URL and a terminal
 * public key, one labeled line each. formatTerminalSetup writes a header line followed by the two
 * labeled lines. The parsing methods read a value back by scanning the lines for a label prefix,
 * ignoring case, and trimming whatever follows it.
 */
package com.obnevia.devicetest;

final class AndroidLabSetupPayload {
  private static final String STR_BACKEND_LABEL = "Backend URL:";
  private static final String STR_TERMINAL_KEY_LABEL = "Terminal Public Key:";

  private AndroidLabSetupPayload() {
  }

  static String formatTerminalSetup(String strBaseURL, String strTerminalPublicKey) {
    return "obneVia Android Guest Setup\n"
            + STR_BACKEND_LABEL + " " + clean(strBaseURL) + "\n"
            + STR_TERMINAL_KEY_LABEL + " " + clean(strTerminalPublicKey);
  }

  static String backendURLFromText(String strText) {
    return valueAfterLabel(strText, STR_BACKEND_LABEL);
  }

  static String terminalPublicKeyFromText(String strText) {
    String strLabeledValue = valueAfterLabel(strText, STR_TERMINAL_KEY_LABEL);
    if (!strLabeledValue.isEmpty()) {
      return strLabeledValue;
    }

    // Without a key label, the whole text counts as a bare key only if it is a single line that is
    // neither a labeled backend line nor the setup header. For example, "abc123" returns "abc123",
    // while any multi-line block returns empty.
    String strCleanText = clean(strText);
    if (strCleanText.contains("\n")
            || strCleanText.contains("\r")
            || !backendURLFromText(strCleanText).isEmpty()
            || strCleanText.regionMatches(true, 0, "obneVia Android Guest Setup", 0,
            "obneVia Android Guest Setup".length())) {
      return "";
    }
    return strCleanText;
  }

  private static String valueAfterLabel(String strText, String strLabel) {
    if (strText == null || strText.trim().isEmpty()) {
      return "";
    }

    String[] arrLines = strText.split("\\r?\\n");
    for (String strLine : arrLines) {
      String strTrimmedLine = strLine.trim();
      if (strTrimmedLine.regionMatches(true, 0, strLabel, 0, strLabel.length())) {
        return clean(strTrimmedLine.substring(strLabel.length()));
      }
    }
    return "";
  }

  private static String clean(String strValue) {
    return strValue == null ? "" : strValue.trim();
  }
}
