/*
 * Carries one receipt's preformatted display strings; the kind defaults to payment and the
 * transfer fields default to empty.
 */
package com.obnevia.devicetest

internal data class AndroidGuestReceiptUi(
    val strAmount: String,
    val strBaseAmount: String,
    val strTipAmount: String,
    val strTime: String,
    val strMerchant: String,
    val strReceiptKind: String = "payment",
    val strTransferDirection: String = "",
    val strPeerLabel: String = "",
)
