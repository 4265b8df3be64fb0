/*
 * Passes DeviceStore's QR_BLE payment start mode constant to the wallet actions.
 */
package com.obnevia.devicetest

internal class QrBleModeAction(
    private val actions: AndroidGuestWalletActions,
) : () -> Unit {
    override fun invoke() {
        actions.onPaymentStartModeChanged(DeviceStore.STR_PAYMENT_START_MODE_QR_BLE)
    }
}
