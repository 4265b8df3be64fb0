/*
 * Forwards the dark-mode flag unchanged to the wallet actions' theme handler.
 */
package com.obnevia.devicetest

internal class ThemeModeChangedAction(
    private val actions: AndroidGuestWalletActions,
) : (Boolean) -> Unit {
    override fun invoke(bolDarkMode: Boolean) {
        actions.onThemeModeChanged(bolDarkMode)
    }
}
