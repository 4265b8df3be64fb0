/*
 * Passes DeviceStore's double-tap payment start mode constant to the wallet actions.
 */
package com.obnevia.devicetest

internal class DoubleTapModeAction(
    private val actions: AndroidGuestWalletActions,
) : () -> Unit {
    override fun invoke() {
        actions.onPaymentStartModeChanged(DeviceStore.STR_PAYMENT_START_MODE_DOUBLE_TAP)
    }
}
