/*
 * Retry and progress arithmetic for a framed BLE write. Retry counts 0 to 7 are allowed, and the
 * delay is 80 ms per attempt capped at 650 ms: count 7 gives 640, count 8 gives 650. Frame
 * progress maps into 0.82 to 0.90.
 */
package com.obnevia.devicetest;

final class BleReceiptWritePolicy {
  static final int INT_MAX_WRITE_START_RETRIES = 8;

  private BleReceiptWritePolicy() {
  }

  static boolean canRetryWriteStart(int intRetryCount) {
    return intRetryCount < INT_MAX_WRITE_START_RETRIES;
  }

  static long retryDelayMillis(int intRetryCount) {
    return Math.min(650L, Math.max(1, intRetryCount + 1) * 80L);
  }

  static double progressForFrame(int intFrameIndex, int intFrameCount) {
    int intSafeCount = Math.max(1, intFrameCount);
    double fltFrameProgress = Math.max(0.0, Math.min(1.0, (double) intFrameIndex / intSafeCount));
    return 0.82 + (0.08 * fltFrameProgress);
  }
}
