/*
 * Bundles into one immutable value the wallet balance and payment flags, the receipts list, the
 * NFC, payment-start and BLE readiness settings, and the fields of a pending or incoming transfer.
 */
package com.obnevia.devicetest

/**
 * As a data class, it is changed through copy, and equality compares every field. Amounts, codes
 * and modes stay as strings rather than parsed numbers.
 */
internal data class AndroidGuestWalletUiState(
    val strBalance: String,
    val strLastTopUp: String,
    val bolWalletReady: Boolean,
    val bolPendingSecondTap: Boolean,
    val bolPaymentSuccess: Boolean,
    val strHeadline: String,
    val strBody: String,
    val arrReceipts: List<AndroidGuestReceiptUi>,
    val bolDarkMode: Boolean,
    val strNfcMode: String,
    val strPaymentStartMode: String,
    val bolBleSendImmediatelyAfterApproval: Boolean,
    val intBleReadyRssiThresholdDBm: Int,
    val intBleReadyStableMillis: Int,
    val strBuildSummary: String,
    val intWalletAttentionSeed: Int,
    val bolTransferBusy: Boolean,
    val strTransferReceiveCode: String,
    val strTransferReceiveStatus: String,
    val strTransferReceiveQrPayload: String,
    val strTransferMessage: String,
    val strTransferDirection: String,
    val strTransferAmount: String,
    val strTransferAvailable: String,
    val strTransferPendingRecipientDeviceID: String,
    val strTransferPendingAmount: String
)
