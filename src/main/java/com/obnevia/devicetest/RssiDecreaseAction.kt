/*
 * Requests an RSSI threshold one dBm below the state's value, so -70 becomes -71. No bound is
 * applied here.
 */
package com.obnevia.devicetest

internal class RssiDecreaseAction(
    private val actions: AndroidGuestWalletActions,
    private val state: AndroidGuestWalletUiState,
) : () -> Unit {
    override fun invoke() {
        actions.onBleReadyRssiChanged(state.intBleReadyRssiThresholdDBm - 1)
    }
}
