/*
 * Groups twelve named Compose colors into one palette type and builds a single dark palette from
 * fixed ARGB values.
 */
package com.obnevia.devicetest

import androidx.compose.ui.graphics.Color

/**
 * Equal only when all twelve colors match.
 */
internal data class WalletColors(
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

/**
 * Each value has 0xFF as its top (alpha) byte, so all twelve colors are fully opaque; text and
 * receiptPaper hold the same value.
 */
internal val DarkWalletColors = WalletColors(
    background = Color(0xFF14201E),
    panel = Color(0xFF1C2B28),
    panelAlt = Color(0xFF243733),
    field = Color(0xFF2C423D),
    stroke = Color(0xFF3E5A54),
    nav = Color(0xFF101A18),
    accent = Color(0xFF3FB5A8),
    amber = Color(0xFFE0B44C),
    coral = Color(0xFFE07A5F),
    text = Color(0xFFF6F0E1),
    muted = Color(0xFFB4BFB9),
    receiptPaper = Color(0xFFF6F0E1)
)
