package com.obnevia.devicetest

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.obnevia.wallet.CanonicalJson
import com.obnevia.wallet.ObneViaApdu
import com.obnevia.wallet.ObneViaBinaryCodec
import com.obnevia.wallet.P256Keys
import com.obnevia.wallet.ProtocolPayloads
import java.time.Instant
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The guest's payment: double-tap and qr-tap over NFC reader mode against a terminal's HCE, and
 * qr-ble through ObneViaBleClient. Receipt signing and ACK checking are ObneViaHceService's own,
 * through its reader instance. Each step runs on the activity's worker; a failed step leaves the
 * payment.
 */
internal class GuestPayment(private val objActivity: MainActivity) {
    private val objStore get() = objActivity.objStore
    private val objService = ObneViaHceService.forReader(objActivity)

    /** The checked terminal challenge awaiting the tap that pays it; null before the first tap or QR. */
    @Volatile
    private var objChallenge: JSONObject? = null

    /** The BLE link to the terminal of a qr-ble payment; used on the main thread only. */
    private var objBleClient: ObneViaBleClient? = null

    /** In qr-ble the button sends the approved receipt; otherwise it turns NFC reader mode on. */
    fun onStartPayment() {
        val objClient = objBleClient
        if (objClient != null) {
            objChallenge?.let { submitOverBle(objClient, it) }
            return
        }
        val objAdapter = NfcAdapter.getDefaultAdapter(objActivity)
        if (objAdapter == null) {
            objActivity.showMessage("Fehler", "Dieses Gerät hat kein NFC.")
            return
        }
        if (objChallenge == null) {
            objActivity.strMessageHeadline = null
            objActivity.bolPaymentSuccess = false
        }
        objAdapter.enableReaderMode(objActivity, { objTag -> onTag(objTag) }, INT_READER_FLAGS, null)
        objActivity.refresh()
    }

    fun openPaymentLink(strUrl: String) {
        leave()
        if (objStore.isQrAndBleMode) {
            runCatching { PaymentRendezvousUrl.requestFromUrl(strUrl, Instant.now()) }
                .onSuccess { fetchOverBle(it) }
                .onFailure { objActivity.showError(it) }
            return
        }
        step("Betrag bestätigen") {
            check(objStore.isQrAndTapMode) { "Dieser QR-Code passt nicht zum Modus " + objStore.paymentStartMode + "." }
            approve(PaymentRequestUrl.challengePackageFromUrl(strUrl)) { onStartPayment() }
        }
    }

    /** The first tap of double-tap reads the terminal's challenge; the tap after it (or after the QR) pays. */
    private fun onTag(objTag: Tag) {
        val objPending = objChallenge
        step(if (objPending == null) "Betrag bestätigen" else "Bezahlt") {
            IsoDep.get(objTag).use { objIsoDep ->
                objIsoDep.connect()
                objIsoDep.timeout = 5000
                objIsoDep.exchange(ObneViaApdu.selectAidApdu(), STR_PEER)
                if (objPending == null) {
                    approve(readPackage(objIsoDep, ObneViaApdu.INS_GET_TERMINAL_CHALLENGE, ObneViaApdu.INS_GET_TERMINAL_CHALLENGE_BIN))
                } else {
                    payOverNfc(objIsoDep, objPending)
                }
            }
        }
    }

    private fun fetchOverBle(objRequest: PaymentRendezvousUrl.Request) {
        val objClient = ObneViaBleClient(objActivity, objActivity.objMainHandler)
        objBleClient = objClient
        objClient.fetchChallengePackage(objRequest, objStore.bleReadyRssiThresholdDBm, objStore.bleReadyStableMillis, bleCallback { objPackage ->
            step("Betrag bestätigen") {
                GuestBleRendezvousPolicy.validateRequestMatchesChallengePackage(objRequest, objPackage, Instant.now())
                approve(objPackage) {
                    if (objStore.bleSendImmediatelyAfterApproval) {
                        onStartPayment()
                    }
                }
            }
        })
    }

    private fun submitOverBle(objClient: ObneViaBleClient, objChallenge: JSONObject) {
        // Taken at once, so a second press sends no second receipt.
        this.objChallenge = null
        step("Zahlung senden") {
            val objPaymentPayload = objService.createPaymentPayload(objChallenge)
            objClient.submitCustomerReceiptPackage(
                objPaymentPayload, objStore.bleReadyRssiThresholdDBm, objStore.bleReadyStableMillis, false,
                bleCallback({ objStore.abortPendingCustomerReceipt() }) { objAckPackage -> step("Bezahlt") { recordAck { objAckPackage } } }
            )
            amountText(objChallenge)
        }
    }

    /** The client's progress shows on the screen; after objOnError an error leaves the payment. */
    private fun bleCallback(objOnError: () -> Unit = {}, objOnSuccess: (JSONObject) -> Unit) = object : ObneViaBleClient.Callback {
        override fun onProgress(fltProgress: Double, strMessage: String) {
            objActivity.objMainHandler.post { objActivity.showMessage("QR & BLE " + (fltProgress * 100).roundToInt() + " %", strMessage) }
        }

        override fun onSuccess(objPackage: JSONObject) = objOnSuccess(objPackage)

        override fun onError(errAny: Exception) = step("Fehler") {
            objOnError()
            throw errAny
        }
    }

    /**
     * Checks the terminal's challenge package beyond what validateChallenge covers: the final
     * transport for the mode and the terminal certificate from the server. The challenge is then
     * kept for the payment and the amount shown.
     */
    private fun approve(objPackage: JSONObject, objThen: () -> Unit = {}): String {
        check(TerminalBleSessionPolicy.acceptsFinalTransport(objStore.paymentStartMode, objPackage.optString("strFinalTransport"))) {
            "Das Terminal schließt nicht über den Modus " + objStore.paymentStartMode + " ab."
        }
        val objChallenge = objPackage.getJSONObject("objTerminalChallenge")
        val objCertificate = objPackage.getJSONObject("objTerminalCertificate")
        check(
            objCertificate.getString("strTerminalPublicKey") == objChallenge.getString("strTerminalPublicKey") && P256Keys.verifyP1363(
                P256Keys.importUncompressedPublicKey(objStore.serverPublicKey),
                CanonicalJson.stringify(ProtocolPayloads.terminalCertificatePayload(objCertificate)),
                objCertificate.getString("strServerSignature")
            )
        ) { "Das Terminal-Zertifikat ist nicht vom Server." }
        check(objStore.walletCertificateJSON.isNotEmpty()) { "Die Wallet ist noch nicht eingerichtet." }
        objService.validateChallenge(objStore, objChallenge, JSONObject(objStore.walletCertificateJSON))
        this.objChallenge = objChallenge
        objActivity.objMainHandler.post {
            objActivity.bolPendingSecondTap = true
            objThen()
        }
        return amountText(objChallenge)
    }

    private fun payOverNfc(objIsoDep: IsoDep, objChallenge: JSONObject): String {
        val objPaymentPayload = objService.createPaymentPayload(objChallenge)
        return recordAck {
            val binPayload = if (objStore.isNfcBinaryMode) {
                ObneViaBinaryCodec.encodeObject(objPaymentPayload)
            } else {
                objPaymentPayload.toString().toByteArray(Charsets.UTF_8)
            }
            val intIns = if (objStore.isNfcBinaryMode) ObneViaApdu.INS_PUT_CUSTOMER_RECEIPT_BIN else ObneViaApdu.INS_PUT_CUSTOMER_RECEIPT
            objIsoDep.sendChunks(intIns, binPayload, STR_PEER)
            readPackage(objIsoDep, ObneViaApdu.INS_GET_TERMINAL_RECEIPT, ObneViaApdu.INS_GET_TERMINAL_RECEIPT_BIN)
        }
    }

    /**
     * Records the terminal's ACK package for the receipt just signed. Where none comes or it does
     * not hold, the signed receipt is rolled back.
     */
    private fun recordAck(objAckPackage: () -> JSONObject): String {
        try {
            val objReceipt = objAckPackage().getJSONObject("objReceipt")
            objService.acceptTerminalReceiptAck(objStore, objReceipt)
            objStore.appendCustomerMirrorReceipt(objReceipt)
            objActivity.objMainHandler.post {
                leave()
                objActivity.bolPaymentSuccess = true
                objActivity.onMoreConfetti()
            }
            return amountText(objReceipt)
        } catch (errAny: Exception) {
            objStore.abortPendingCustomerReceipt()
            throw errAny
        }
    }

    /** Reads a package chunk by chunk, JSON or pmb1-binary by the NFC mode. */
    private fun readPackage(objIsoDep: IsoDep, intInsJSON: Int, intInsBinary: Int): JSONObject {
        val bolBinary = objStore.isNfcBinaryMode
        val binPackage = objIsoDep.readChunks(if (bolBinary) intInsBinary else intInsJSON, STR_PEER)
        return if (bolBinary) ObneViaBinaryCodec.decodeObject(binPackage) else JSONObject(String(binPackage, Charsets.UTF_8))
    }

    private fun amountText(objPayment: JSONObject): String =
        DemoCheckoutPolicy.formatEuro(objPayment.getInt("intAmountCent")) + " an " + objPayment.getString("strTerminalID")

    /** Runs objWork on the worker like every outcome; when it fails, the payment is left. */
    private fun step(strHeadline: String, objWork: () -> String) = objActivity.runInBackground(strHeadline) {
        try {
            objWork()
        } catch (errAny: Exception) {
            objActivity.objMainHandler.post { leave() }
            throw errAny
        }
    }

    /**
     * Ends the payment under way on the main thread: challenge dropped, reader mode off, BLE closed,
     * and the last payment's success no longer shown.
     */
    private fun leave() {
        objChallenge = null
        objActivity.bolPaymentSuccess = false
        objActivity.bolPendingSecondTap = false
        NfcAdapter.getDefaultAdapter(objActivity)?.disableReaderMode(objActivity)
        objBleClient?.cancel()
        objBleClient = null
    }

    companion object {
        private const val STR_PEER = "Terminal antwortet"
        private const val INT_READER_FLAGS =
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
    }
}
