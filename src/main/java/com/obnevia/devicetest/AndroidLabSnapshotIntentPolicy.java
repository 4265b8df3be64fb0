/*
 * Decides whether a lab snapshot dump is requested: a true boolean extra wins, otherwise the
 * trimmed string must be "1" or, ignoring case, "true", "yes" or "ja".
 */
package com.obnevia.devicetest;

final class AndroidLabSnapshotIntentPolicy {
  static final String STR_EXTRA_DUMP_BOOLEAN = "bolDumpLabSnapshot";
  static final String STR_EXTRA_DUMP_STRING = "strDumpLabSnapshot";

  private AndroidLabSnapshotIntentPolicy() {
  }

  static boolean shouldDump(boolean bolDumpExtra, String strDumpExtra) {
    if (bolDumpExtra) {
      return true;
    }
    if (strDumpExtra == null) {
      return false;
    }

    String strValue = strDumpExtra.trim();
    return "1".equals(strValue)
            || "true".equalsIgnoreCase(strValue)
            || "yes".equalsIgnoreCase(strValue)
            || "ja".equalsIgnoreCase(strValue);
  }
}
