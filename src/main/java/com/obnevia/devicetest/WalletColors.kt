package com.obnevia.devicetest

import androidx.compose.ui.graphics.Color

/**
 * Equal only when all twelve colors match; usable only inside this file.
 */
private data class WalletColors(
    val background: Color,
    val panel: Color,
    val panelAlt: Color,
    val field: Color,
    val stroke: Color,
    val nav: Color,
    val accent: Color,
    val amber: Color,
    val coral: Color,
    val text: Color,
    val muted: Color,
    val receiptPaper: Color
)
