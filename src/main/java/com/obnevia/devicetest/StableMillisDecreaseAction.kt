/*
 * Requests a BLE ready stable time 100 ms below the state's value, so 500 becomes 400. No bound is
 * applied here.
 */
package com.obnevia.devicetest

internal class StableMillisDecreaseAction(
    private val actions: AndroidGuestWalletActions,
    private val state: AndroidGuestWalletUiState,
) : () -> Unit {
    override fun invoke() {
        actions.onBleReadyStableMillisChanged(state.intBleReadyStableMillis - 100)
    }
}
