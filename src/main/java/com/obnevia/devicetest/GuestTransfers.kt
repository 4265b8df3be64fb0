package com.obnevia.devicetest

/**
 * Transfers between guests through the backend: receive with a rotating QR, send to a scanned QR.
 */
internal class GuestTransfers(private val objActivity: MainActivity) {
    var bolBusy = false
    var strReceiveCode = ""
    var strReceiveStatus = ""
    var strReceiveQrPayload = ""
    var strMessage = ""
    var strDirection = ""
    var strAmount = ""
    var strPendingRecipientDeviceID = ""
    var strPendingAmount = ""

    fun openTransferLink(strUrl: String) {
    }

    fun onStartTransferReceive() {
    }

    fun onRefreshTransferReceive() {
    }

    fun onRotateTransferReceiveQr() {
    }

    fun onCancelTransferReceive() {
    }

    fun onStartTransferSendScan(intAmountCent: Int) {
    }

    fun onClearTransferSend() {
    }

    fun onConfirmTransfer() {
    }

    fun onFinishTransfer() {
    }
}
