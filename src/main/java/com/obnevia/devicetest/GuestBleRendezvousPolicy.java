/*
 * Checks that a QR rendezvous request agrees with a terminal challenge package. It throws
 * IllegalStateException with a user-facing message at the first mismatch. The checks run in order:
 * both inputs present, BLE GATT final transport, the optional challenge hash, BLE session ID,
 * session expiry, then the amount and currency of the terminal challenge.
 */
package com.obnevia.devicetest;

import java.time.Instant;

import org.json.JSONObject;

final class GuestBleRendezvousPolicy {
  private GuestBleRendezvousPolicy() {
  }

  static void validateRequestMatchesChallengePackage(
      PaymentRendezvousUrl.Request objRequest,
      JSONObject objChallengePackage,
      Instant timeNow) throws Exception {
    if (objRequest == null) {
      throw new IllegalStateException("QR & BLE Rendezvous fehlt.");
    }
    if (objChallengePackage == null) {
      throw new IllegalStateException("BLE Terminaldaten fehlen.");
    }
    if (!DeviceStore.STR_FINAL_TRANSPORT_BLE_GATT.equals(objChallengePackage.optString("strFinalTransport", ""))) {
      throw new IllegalStateException("Terminal nutzt keinen BLE-Abschluss.");
    }
    // The hash check is skipped when the request carries no hash or only whitespace. Otherwise the
    // hash must equal the one computed from the whole package.
    if (objRequest.strChallengeHash != null
        && !objRequest.strChallengeHash.trim().isEmpty()
        && !objRequest.strChallengeHash.equals(PaymentRendezvousUrl.challengeHash(objChallengePackage))) {
      throw new IllegalStateException("Terminal Cert Server Key passt nicht zum QR-Code.");
    }

    JSONObject objBleSession = objChallengePackage.optJSONObject("objBleSession");
    if (objBleSession == null) {
      throw new IllegalStateException("BLE Session fehlt.");
    }

    String strSessionID = objBleSession.optString("strBleSessionID", "");
    if (!objRequest.strBleSessionID.equals(strSessionID)) {
      throw new IllegalStateException("BLE Session passt nicht zum QR-Code.");
    }
    // A null time falls back to the current clock.
    if (TerminalBleSessionPolicy.isExpired(objBleSession, timeNow == null ? Instant.now() : timeNow)) {
      throw new IllegalStateException("QR & BLE Session ist abgelaufen.");
    }

    JSONObject objChallenge = objChallengePackage.optJSONObject("objTerminalChallenge");
    if (objChallenge == null) {
      throw new IllegalStateException("BLE Terminaldaten enthalten keine Challenge.");
    }
    // A missing amount reads as -1, so it can only match a request amount of -1.
    if (objChallenge.optInt("intAmountCent", -1) != objRequest.intAmountCent) {
      throw new IllegalStateException("Betrag passt nicht zum QR-Code.");
    }
    if (!objRequest.strCurrency.equals(objChallenge.optString("strCurrency", ""))) {
      throw new IllegalStateException("Währung passt nicht zum QR-Code.");
    }
  }
}
