/*
 * Supplies wallet colors and always returns DarkWalletColors, since invoke takes no input.
 */
package com.obnevia.devicetest

internal object DefaultWalletColorsProvider : () -> WalletColors {
    override fun invoke(): WalletColors = DarkWalletColors
}
