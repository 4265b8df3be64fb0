/*
 * Defines the callbacks an implementer handles for payments, peer transfers, top-ups and settings
 * changes; each method returns Unit.
 */
package com.obnevia.devicetest

internal interface AndroidGuestWalletActions {
    fun onStartPayment()
    fun onConfirmTransfer()
    /**
     * Amounts here and in onTopUp are whole cents held in an Int.
     */
    fun onStartTransferSendScan(intAmountCent: Int)
    fun onClearTransferSend()
    fun onStartTransferReceive()
    fun onRefreshTransferReceive()
    fun onRotateTransferReceiveQr()
    fun onCancelTransferReceive()
    fun onFinishTransfer()
    fun onTopUp(intAmountCent: Int)
    fun onMoreConfetti()
    fun onNfcModeChanged(strNfcMode: String)
    fun onBleSendImmediatelyAfterApprovalChanged(bolEnabled: Boolean)
    /**
     * The RSSI threshold is in dBm, which is usually a negative value.
     */
    fun onBleReadyRssiChanged(intThresholdDBm: Int)
    fun onBleReadyStableMillisChanged(intStableMillis: Int)
    fun onPaymentStartModeChanged(strPaymentStartMode: String)
    fun onSetupWallet()
    fun onThemeModeChanged(bolDarkMode: Boolean)
}
