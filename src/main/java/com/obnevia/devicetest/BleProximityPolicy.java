/*
 * Classifies BLE signal strength into proximity states from a stream of RSSI samples. recordRssi
 * keeps a sliding window of the latest samples, averages them, and sets the state to FAR, NEAR or
 * READY. state, smoothedRssi and progress report what the latest recordRssi call left behind.
 * Before the first sample the state is SCANNING and progress is 0.
 */
package com.obnevia.devicetest;

import java.util.ArrayDeque;
import java.util.Deque;

final class BleProximityPolicy {
  static final int INT_DEFAULT_FAR_RSSI_DBM = -82;
  static final int INT_DEFAULT_READY_RSSI_THRESHOLD_DBM = -68;
  static final int INT_DEFAULT_READY_STABLE_MS = 600;

  enum State {
    SCANNING,
    FAR,
    NEAR,
    READY
  }

  private final int intReadyThresholdDBm;
  private final int intReadyStableMillis;
  private final int intFarThresholdDBm;
  private final int intWindowSize;
  private final Deque<Integer> arrSamples = new ArrayDeque<>();
  private Long timeReadySinceMS;
  private Integer intSmoothedRSSI;
  private State enumState = State.SCANNING;

  BleProximityPolicy(int intReadyThresholdDBm, int intReadyStableMillis, int intFarThresholdDBm, int intWindowSize) {
    this.intReadyThresholdDBm = intReadyThresholdDBm;
    this.intReadyStableMillis = Math.max(0, intReadyStableMillis);
    this.intFarThresholdDBm = intFarThresholdDBm;
    // A window of at least two samples keeps the average from following a single reading.
    this.intWindowSize = Math.max(2, intWindowSize);
  }

  BleProximityPolicy() {
    this(
        INT_DEFAULT_READY_RSSI_THRESHOLD_DBM,
        INT_DEFAULT_READY_STABLE_MS,
        INT_DEFAULT_FAR_RSSI_DBM,
        6
    );
  }

  State recordRssi(int intRssiDBm, long timeNowMS) {
    arrSamples.addLast(intRssiDBm);
    while (arrSamples.size() > intWindowSize) {
      arrSamples.removeFirst();
    }

    intSmoothedRSSI = smoothedAverage();
    if (intSmoothedRSSI >= intReadyThresholdDBm) {
      // The ready timer starts at the first average at or above the threshold and resets whenever
      // the average drops below it. With the defaults, -68 dBm or better must hold for 600 ms to
      // reach READY.
      if (timeReadySinceMS == null) {
        timeReadySinceMS = timeNowMS;
      }
      enumState = timeNowMS - timeReadySinceMS >= intReadyStableMillis
          ? State.READY
          : State.NEAR;
      return enumState;
    }

    timeReadySinceMS = null;
    enumState = intSmoothedRSSI < intFarThresholdDBm
        ? State.FAR
        : State.NEAR;
    return enumState;
  }

  State state() {
    return enumState;
  }

  Integer smoothedRssi() {
    return intSmoothedRSSI;
  }

  double progress() {
    if (intSmoothedRSSI == null) {
      return 0.0;
    }

    // Maps the average linearly between the far and ready thresholds. With the defaults the range
    // is 14 dB, so -75 dBm gives 7/14 = 0.5, clamped to 0..1.
    double fltRange = Math.max(1, intReadyThresholdDBm - intFarThresholdDBm);
    return Math.max(
        0.0,
        Math.min(1.0, ((double) intSmoothedRSSI - intFarThresholdDBm) / fltRange)
    );
  }

  private int smoothedAverage() {
    int intTotal = 0;
    for (Integer intSample : arrSamples) {
      intTotal += intSample;
    }
    return Math.round((float) intTotal / arrSamples.size());
  }
}
