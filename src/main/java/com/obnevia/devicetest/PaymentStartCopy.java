/*
 * Chooses the German headline and body text shown when a payment starts, based on the payment
 * start mode. The mode is first normalized through DeviceStore. The QR-and-tap and QR-and-BLE
 * modes each get their own text, and every other normalized value gets the two-tap text.
 */
package com.obnevia.devicetest;

final class PaymentStartCopy {

    final String strHeadline;
    final String strBody;

    private PaymentStartCopy(String strHeadline, String strBody) {
        this.strHeadline = strHeadline;
        this.strBody = strBody;
    }

    static PaymentStartCopy forMode(String strPaymentStartMode) {
        String strMode = DeviceStore.normalizePaymentStartMode(strPaymentStartMode);
        if (DeviceStore.STR_PAYMENT_START_MODE_QR_TAP.equals(strMode)) {
            return new PaymentStartCopy(
                    "QR scannen, Tap bestätigen",
                    "Kamera öffnet den QR-Code am Händlerterminal. Danach prüfst du Betrag und Trinkgeld und bestätigst die Zahlung per NFC-Tap."
            );
        }
        if (DeviceStore.STR_PAYMENT_START_MODE_QR_BLE.equals(strMode)) {
            return new PaymentStartCopy(
                    "QR scannen, BLE bestätigen",
                    "Kamera öffnet den QR-Code am Händlerterminal. Danach prüfst du den Betrag; der Abschluss läuft im QR & BLE Modus über die vorbereitete BLE-Verbindung."
            );
        }
        // Fallback for any normalized mode other than the two QR modes, including the double-tap
        // mode.
        return new PaymentStartCopy(
                "Mit 2 Tap zum Bier",
                "Erster Tap holt den Betrag vom Terminal. Danach prüfst du Betrag und Trinkgeld und bestätigst mit einem zweiten Tap."
        );
    }
}
