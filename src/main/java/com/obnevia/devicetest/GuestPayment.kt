package com.obnevia.devicetest

/**
 * The guest's payment: double-tap and qr-tap over NFC reader mode against a terminal's HCE, and
 * qr-ble through ObneViaBleClient.
 */
internal class GuestPayment(private val objActivity: MainActivity) {
    fun onStartPayment() {
    }

    fun openPaymentLink(strUrl: String) {
    }
}
