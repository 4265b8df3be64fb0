/*
 * Requests an RSSI threshold one dBm above the state's value, so -70 becomes -69. No bound is
 * applied here.
 */
package com.obnevia.devicetest

internal class RssiIncreaseAction(
    private val actions: AndroidGuestWalletActions,
    private val state: AndroidGuestWalletUiState,
) : () -> Unit {
    override fun invoke() {
        actions.onBleReadyRssiChanged(state.intBleReadyRssiThresholdDBm + 1)
    }
}
