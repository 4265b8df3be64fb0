/*
 * Keeps the state of guest-to-guest transfers through the backend and exposes it as public fields
 * for the screen. Receiving posts a receive intent, keeps it, and builds a QR payload from it;
 * polling, cancelling and fresh QRs all reuse that kept intent. Sending is a three-step sequence:
 * onStartTransferSendScan picks the amount, openTransferLink stores the scanned recipient request,
 * and onConfirmTransfer checks the balance and posts the transfer. Backend calls go through
 * callBackend, which runs the request on the worker and changes fields only on the main thread.
 * onFinishTransfer resets both flows.
 */
package com.obnevia.devicetest

import java.time.Instant
import org.json.JSONObject

/**
 * Transfers between guests through the backend: receive with a rotating QR, send to a scanned QR.
 */
internal class GuestTransfers(private val objActivity: MainActivity) {
    /**
     * True only while a callBackend request is running.
     */
    var bolBusy = false
    var strReceiveCode = ""
    var strReceiveStatus = ""
    var strReceiveQrPayload = ""
    var strMessage = ""
    var strDirection = ""
    var strAmount = ""
    var strPendingRecipientDeviceID = ""
    var strPendingAmount = ""

    /** The backend's receive intent, kept for polling, cancelling and fresh QRs. */
    private var objReceiveIntent: JSONObject? = null
    /** The scanned recipient's QR envelope and the amount chosen before the scan. */
    private var objPendingRequest: JSONObject? = null
    /**
     * The amount picked before the scan; 0 until a send scan starts and after clearSend.
     */
    private var intPendingAmountCent = 0

    fun openTransferLink(strUrl: String) {
        try {
            // A link that fails to parse leaves the pending request unchanged and shows the error
            // text as the message.
            val objRequest = TransferRequestUrl.requestFromUrl(strUrl, Instant.now())
            objPendingRequest = objRequest
            strPendingRecipientDeviceID = objRequest.getString("strRecipientDeviceID")
            // The amount is the one picked before the scan; scanning before any amount was chosen
            // shows a formatted 0.
            strPendingAmount = DemoCheckoutPolicy.formatEuro(intPendingAmountCent)
            strMessage = "Empfänger erkannt. Bitte Senden bestätigen."
        } catch (errAny: Exception) {
            strMessage = MainActivity.errorText(errAny)
        }
        objActivity.refresh()
    }

    fun onStartTransferReceive() = callBackend({
        HttpJson.post(
            objActivity.objStore.baseURL + "/v1/transfers/receive",
            JSONObject()
                .put("strTenantID", DeviceStore.STR_TENANT_ID)
                .put("strEventID", DeviceStore.STR_EVENT_ID)
                .put("strRecipientCustomerID", objActivity.objStore.transferCustomerID)
                .put("strRecipientDeviceID", objActivity.objStore.transferDeviceID)
        )
    }) { objIntent ->
        objReceiveIntent = objIntent
        strReceiveCode = objIntent.getString("strClaimCode")
        strReceiveStatus = objIntent.getString("strStatus")
        // The QR payload is built from the intent and the current time; onRotateTransferReceiveQr
        // later rebuilds it from the same intent.
        strReceiveQrPayload = TransferRequestUrl.fromReceiveIntent(objIntent, Instant.now())
        strDirection = "Empfangen"
        "QR bereit. Bitte vom Sender scannen lassen."
    }

    fun onRefreshTransferReceive() {
        // noReceive returns Unit, so the elvis both reports the missing intent and ends the
        // function.
        val objIntent = objReceiveIntent ?: return noReceive()
        callBackend({ HttpJson.get(intentURL(objIntent)) }) { objStatus ->
            strReceiveStatus = objStatus.getString("strStatus")
            // Any status other than "completed" updates only the shown status and leaves the
            // balance as it is.
            if (strReceiveStatus != "completed") {
                return@callBackend "Noch kein Transfer eingegangen."
            }
            val intAmountCent = objStatus.getInt("intAmountCent")
            // The intent stays kept after completion, so polling again repeats this call with the
            // same transfer ID.
            objActivity.objStore.applyGuestIncomingTransferOnce(objStatus.getString("strTransferID"), intAmountCent)
            strReceiveQrPayload = ""
            strAmount = DemoCheckoutPolicy.formatEuro(intAmountCent)
            "Transfer erhalten: $strAmount"
        }
    }

    fun onRotateTransferReceiveQr() {
        val objIntent = objReceiveIntent ?: return noReceive()
        // No backend call: only a fresh payload from the kept intent and the current time.
        strReceiveQrPayload = TransferRequestUrl.fromReceiveIntent(objIntent, Instant.now())
        strMessage = "Neuer QR bereit."
        objActivity.refresh()
    }

    fun onCancelTransferReceive() {
        val objIntent = objReceiveIntent ?: return noReceive()
        callBackend({ HttpJson.post(intentURL(objIntent) + "/cancel", JSONObject()) }) { objStatus ->
            strReceiveStatus = objStatus.getString("strStatus")
            strReceiveQrPayload = ""
            "Empfang abgebrochen."
        }
    }

    fun onStartTransferSendScan(intAmountCent: Int) {
        intPendingAmountCent = intAmountCent
        strPendingAmount = DemoCheckoutPolicy.formatEuro(intAmountCent)
        strDirection = "Senden"
        strMessage = "Bitte den Transfer-QR des Empfängers scannen."
        objActivity.refresh()
    }

    fun onClearTransferSend() {
        clearSend()
        strMessage = "Senden verworfen."
        objActivity.refresh()
    }

    fun onConfirmTransfer() {
        val objRequest = objPendingRequest
        val objStore = objActivity.objStore
        // Worked out from the store's reserve and local spending at the moment of confirming.
        val intAvailableCent = DemoCheckoutPolicy.availableCent(objStore.reserveCent, objStore.localSpentCent)
        if (objRequest == null) {
            strMessage = "Bitte zuerst den Transfer-QR des Empfängers scannen."
        } else if (!DemoCheckoutPolicy.canAffordTotal(intPendingAmountCent, 0, intAvailableCent)) {
            strMessage = "Nicht genug Guthaben: verfügbar " + DemoCheckoutPolicy.formatEuro(intAvailableCent)
        } else {
            // Returning skips the refresh at the end, since callBackend already refreshes before
            // and after the request.
            return callBackend({
                HttpJson.post(
                    objStore.baseURL + "/v1/transfers/send",
                    JSONObject()
                        .put("strTransferIntentID", objRequest.getString("strTransferIntentID"))
                        .put("strClaimCode", objRequest.getString("strClaimCode"))
                        .put("strNonce", objRequest.getString("strNonce"))
                        .put("strSenderCustomerID", objStore.transferCustomerID)
                        .put("strSenderDeviceID", objStore.transferDeviceID)
                        .put("intAmountCent", intPendingAmountCent)
                )
            }) { objAnswer ->
                val intAmountCent = objAnswer.getInt("intAmountCent")
                // The store is debited by the amount in the backend answer, not by the locally
                // chosen amount.
                objStore.applyGuestOnlineTransferOut(intAmountCent)
                clearSend()
                strDirection = "Gesendet"
                strAmount = DemoCheckoutPolicy.formatEuro(intAmountCent)
                "Transfer gesendet: $strAmount"
            }
        }
        objActivity.refresh()
    }

    /**
     * Clears both flows locally without any backend call; bolBusy is left as it is.
     */
    fun onFinishTransfer() {
        clearSend()
        objReceiveIntent = null
        strReceiveCode = ""
        strReceiveStatus = ""
        strReceiveQrPayload = ""
        strMessage = ""
        strDirection = ""
        strAmount = ""
        objActivity.refresh()
    }

    private fun clearSend() {
        objPendingRequest = null
        intPendingAmountCent = 0
        strPendingRecipientDeviceID = ""
        strPendingAmount = ""
    }

    private fun noReceive() {
        strMessage = "Kein Empfang aktiv."
        objActivity.refresh()
    }

    private fun intentURL(objIntent: JSONObject): String =
        objActivity.objStore.baseURL + "/v1/transfers/receive/" + objIntent.getString("strTransferIntentID")

    /**
     * Runs objCall on the worker while bolBusy shows; objDone then runs on the main thread with the
     * answer and gives the message. An error from either becomes the message instead.
     */
    private fun callBackend(objCall: () -> JSONObject, objDone: (JSONObject) -> String) {
        // The busy flag and a refresh come before the worker starts, so the wait line is shown
        // while the request runs.
        bolBusy = true
        objActivity.refresh()
        objActivity.objWorker.execute {
            val objResult = runCatching(objCall)
            objActivity.objMainHandler.post {
                bolBusy = false
                // mapCatching runs objDone only when objCall succeeded, so a failed request never
                // reaches objDone.
                strMessage = objResult.mapCatching(objDone).getOrElse { MainActivity.errorText(it) }
                objActivity.refresh()
            }
        }
    }
}
