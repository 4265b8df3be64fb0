/*
 * Requests a BLE ready stable time 100 ms above the state's value, so 500 becomes 600. No bound is
 * applied here.
 */
package com.obnevia.devicetest

internal class StableMillisIncreaseAction(
    private val actions: AndroidGuestWalletActions,
    private val state: AndroidGuestWalletUiState,
) : () -> Unit {
    override fun invoke() {
        actions.onBleReadyStableMillisChanged(state.intBleReadyStableMillis + 100)
    }
}
