/*
 * perform maps the lab's terminal action names onto the work. Set-up, charge preparation and sync
 * run on MainActivity's worker through runInBackground. Reader activation runs at once on the main
 * thread and hands each tapped tag to the worker. All state lives in DeviceStore: the terminal key
 * alias, the certificate, the challenge and ACK packages, the guest ACK flag and the receipt
 * queue. prepareTerminal has to run first, because buildChallengePackage signs with the terminal
 * key and embeds the stored terminal certificate.
 */
package com.obnevia.devicetest

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import com.obnevia.wallet.Base64Url
import com.obnevia.wallet.CanonicalJson
import com.obnevia.wallet.ObneViaApdu
import com.obnevia.wallet.P256Keys
import com.obnevia.wallet.ProtocolPayloads
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONObject

/**
 * The lab's terminal role: prepare-terminal, prepare-terminal-hce-charge, activate-terminal-reader
 * and sync-terminal, taken from MainActivity's intents.
 */
internal class TerminalLabActions(private val objActivity: MainActivity) {
    /**
     * A getter, so every use reads the activity's current store; nothing is read while this object
     * is constructed.
     */
    private val objStore get() = objActivity.objStore

    fun perform(strAction: String, objIntent: Intent) {
        // A missing amount extra becomes 0 cents. It is read for every action, but only the HCE
        // charge and the reader use it.
        val intAmountCent = objIntent.getIntExtra(AndroidLabAutomationIntentPolicy.STR_EXTRA_AMOUNT_CENT, 0)
        // There is no else branch: action names not listed here do nothing.
        when (strAction) {
            AndroidLabAutomationIntentPolicy.STR_ACTION_PREPARE_TERMINAL ->
                objActivity.runInBackground("Terminal bereit") { prepareTerminal(objIntent) }
            AndroidLabAutomationIntentPolicy.STR_ACTION_PREPARE_TERMINAL_HCE_CHARGE ->
                objActivity.runInBackground("Terminal-Zahlung bereit") { prepareHceCharge(objIntent, intAmountCent) }
            AndroidLabAutomationIntentPolicy.STR_ACTION_ACTIVATE_TERMINAL_READER -> activateReader(intAmountCent)
            AndroidLabAutomationIntentPolicy.STR_ACTION_SYNC_TERMINAL ->
                objActivity.runInBackground("Terminal synchronisiert") { syncTerminal() }
        }
    }

    /**
     * Role terminal, the operator PIN (when given), the terminal key, the event config and the
     * server-signed terminal certificate; the guest set-up text is logged and returned.
     */
    private fun prepareTerminal(objIntent: Intent): String {
        // The PIN is stored only when the extra is present; otherwise any stored PIN stays.
        objIntent.getStringExtra(AndroidLabAutomationIntentPolicy.STR_EXTRA_OPERATOR_PIN)?.let { objStore.setOperatorPIN(it) }
        objStore.setLabRole("terminal")
        // The same key alias later signs every challenge in buildChallengePackage.
        val strTerminalPublicKey = P256Keys.exportUncompressedPublicKey(
            P256Keys.ensureAndroidSigningKey(DeviceStore.STR_TERMINAL_KEY_ALIAS)
        )
        objStore.setTerminalPublicKey(strTerminalPublicKey)
        val objConfig = objActivity.loadEventConfig()
        val objCertificate = HttpJson.post(
            objStore.baseURL + "/v1/terminals/certificate",
            JSONObject()
                .put("strTenantID", DeviceStore.STR_TENANT_ID)
                .put("strEventID", DeviceStore.STR_EVENT_ID)
                .put("strMerchantID", DeviceStore.STR_MERCHANT_ID)
                .put("strTerminalID", DeviceStore.STR_TERMINAL_ID)
                .put("strTerminalGroupID", DeviceStore.STR_TERMINAL_GROUP_ID)
                .put("strTerminalPublicKey", strTerminalPublicKey)
        ).getJSONObject("objTerminalCertificate")
        // The certificate is verified with the server public key from the config just loaded, over
        // the canonical JSON of its payload. On a bad signature the check throws before
        // setTerminalCertificate, so the old certificate stays.
        check(
            P256Keys.verifyP1363(
                P256Keys.importUncompressedPublicKey(objConfig.getString("strServerPublicKey")),
                CanonicalJson.stringify(ProtocolPayloads.terminalCertificatePayload(objCertificate)),
                objCertificate.getString("strServerSignature")
            )
        ) { "Terminal-Zertifikat: Server-Signatur ungültig." }
        objStore.setTerminalCertificate(objCertificate)
        // The set-up text is logged between the begin and end markers so the lab can copy it from
        // the log to the guest's prepare-guest intent.
        val strSetup = AndroidLabSetupPayload.formatTerminalSetup(objStore.baseURL, strTerminalPublicKey)
        Log.i(
            MainActivity.STR_LOG_TAG,
            AndroidLabAutomationIntentPolicy.STR_GUEST_SETUP_BEGIN + "\n" + strSetup + "\n" +
                AndroidLabAutomationIntentPolicy.STR_GUEST_SETUP_END
        )
        return strSetup
    }

    /** Stores a signed challenge package for the terminal HCE, unless locked or a sync/ACK is open. */
    private fun prepareHceCharge(objIntent: Intent, intAmountCent: Int): String {
        // With a PIN given, unlocking is attempted with it. With no PIN given and none stored, the
        // demo unlock is used. With no PIN given but one stored, the lock state is left as it is,
        // and the check below decides.
        val strPIN = objIntent.getStringExtra(AndroidLabAutomationIntentPolicy.STR_EXTRA_OPERATOR_PIN)
        if (strPIN != null) {
            objStore.unlockTerminal(strPIN)
        } else if (!objStore.hasOperatorPIN()) {
            objStore.unlockTerminalForDemoCheckout()
        }
        check(objStore.isTerminalUnlocked) { "Terminal gesperrt: Operator-PIN fehlt oder ist falsch." }
        // A running sync or an open guest ACK blocks a new charge.
        check(TerminalQueuePolicy.canStartNewNfcCharge(objStore.isQueueSyncStarted, objStore.isGuestAckOpen)) {
            "Sync läuft oder eine Gast-Bestätigung ist offen; keine neue Zahlung."
        }
        // Unless the policy keeps it, the previous ACK package is dropped before the new challenge
        // is stored.
        if (!TerminalHceSessionPolicy.shouldKeepAckPackage(objStore.isGuestAckOpen)) {
            objStore.setTerminalReceiptAckPackage(null)
        }
        // The returned package is not used here; the stored copy is the one the terminal HCE works
        // from.
        buildChallengePackage(intAmountCent, DeviceStore.STR_FINAL_TRANSPORT_PRIVATE_AID_APDU)
        return DemoCheckoutPolicy.formatEuro(intAmountCent) + ": Gast-Handy an das Terminal halten."
    }

    /**
     * A fresh challenge for intAmountCent, signed with the terminal key, in a package with the
     * terminal certificate. The package is stored, because the guest's receipt is validated
     * against the stored challenge.
     */
    fun buildChallengePackage(intAmountCent: Int, strFinalTransport: String): JSONObject {
        // 16 random bytes per challenge, so each tap or charge has its own nonce.
        val binNonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val objChallenge = JSONObject()
            .put("intVersion", 1)
            .put("strCanonicalization", "JCS-RFC8785")
            .put("strSignatureAlg", "ES256")
            .put("strTenantID", DeviceStore.STR_TENANT_ID)
            .put("strEventID", DeviceStore.STR_EVENT_ID)
            .put("strTerminalID", DeviceStore.STR_TERMINAL_ID)
            .put("strTerminalGroupID", DeviceStore.STR_TERMINAL_GROUP_ID)
            .put("intAmountCent", intAmountCent)
            .put("strCurrency", MainActivity.STR_CURRENCY)
            .put("strTerminalNonce", Base64Url.encode(binNonce))
            .put("timeStampChallenge", Instant.now().toString())
            .put("strTerminalPublicKey", objStore.terminalPublicKey)
        // The signature is computed over the finished challenge's payload and only then added to
        // the challenge.
        objChallenge.put(
            "strTerminalSignature",
            P256Keys.signP1363(
                P256Keys.loadAndroidPrivateKey(DeviceStore.STR_TERMINAL_KEY_ALIAS),
                CanonicalJson.stringify(ProtocolPayloads.terminalChallengePayload(objChallenge))
            )
        )
        val objPackage = JSONObject()
            .put("objTerminalChallenge", objChallenge)
            .put("objTerminalCertificate", JSONObject(objStore.terminalCertificateJSON))
            .put("strFinalTransport", strFinalTransport)
        // Overwrites any earlier package, so only the latest challenge is on record for
        // validation.
        objStore.setTerminalChallengePackage(objPackage)
        return objPackage
    }

    /** Reader mode until one guest tap has been read; the tap's outcome is shown. */
    private fun activateReader(intAmountCent: Int) {
        // Without an NFC adapter the error is shown and reader mode is never enabled.
        val objAdapter = NfcAdapter.getDefaultAdapter(objActivity)
            ?: return objActivity.showError(IllegalStateException("Kein NFC auf diesem Gerät."))
        // Built here on the main thread: a HostApduService needs a looper to be constructed.
        val objService = ObneViaHceService.forReader(objActivity)
        // The tag callback only queues the tap on the worker. disableReaderMode sits in finally,
        // so reader mode ends after the first read tag whether the exchange succeeds or fails.
        objAdapter.enableReaderMode(objActivity, { objTag ->
            objActivity.runInBackground("Zahlung erhalten") {
                try {
                    readGuest(objService, objTag, intAmountCent)
                } finally {
                    objAdapter.disableReaderMode(objActivity)
                }
            }
        }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        // Shown at once on the main thread; the tap's result replaces it later through
        // runInBackground.
        objActivity.showMessage("Terminal-Leser aktiv", DemoCheckoutPolicy.formatEuro(intAmountCent) + ": Gast-Handy an das Terminal halten.")
    }

    /**
     * One tap on the guest's HCE: challenge in, payment payload out, validated and queued by the
     * service's terminal side, and the signed receipt back to the guest as its ACK.
     */
    private fun readGuest(objService: ObneViaHceService, objTag: Tag, intAmountCent: Int): String = IsoDep.get(objTag).use { objIsoDep ->
        objIsoDep.connect()
        // Each transceive may take up to 5000 ms before it fails.
        objIsoDep.timeout = 5000
        // The guest's HCE is selected by AID first; the chunked private commands follow.
        objIsoDep.exchange(ObneViaApdu.selectAidApdu(), STR_PEER)
        // A fresh challenge is built and stored for each tap, so the receipt is checked against
        // this one.
        val objPackage = buildChallengePackage(intAmountCent, DeviceStore.STR_FINAL_TRANSPORT_PRIVATE_AID_APDU)
        // Only the challenge object is sent, as UTF-8 JSON, without the certificate or transport
        // field.
        val binChallenge = objPackage.getJSONObject("objTerminalChallenge").toString().toByteArray(Charsets.UTF_8)
        objIsoDep.sendChunks(ObneViaApdu.INS_PUT_CHALLENGE, binChallenge, STR_PEER)
        val binPayload = objIsoDep.readChunks(ObneViaApdu.INS_GET_RECEIPT, STR_PEER)
        // The service validates and queues the guest's payload and returns the ACK package; if it
        // throws, nothing is sent back.
        val objAckPackage = objService.acceptCustomerReceiptFromReader(objStore, JSONObject(String(binPayload, Charsets.UTF_8)))
        val objReceipt = objAckPackage.getJSONObject("objReceipt")
        objIsoDep.sendChunks(ObneViaApdu.INS_PUT_TERMINAL_RECEIPT, objReceipt.toString().toByteArray(Charsets.UTF_8), STR_PEER)
        // Delivered, as when the guest reads the last ACK chunk from the terminal HCE.
        objStore.setGuestAckOpen(false)
        // The package is cleared so that a later tap or HCE charge starts from a new challenge.
        objStore.setTerminalChallengePackage(null)
        objStore.setTerminalReceiptAckPackage(null)
        // The result reads as the formatted amount, a dash and the payment ID.
        DemoCheckoutPolicy.formatEuro(objReceipt.getInt("intAmountCent")) + " – " + objReceipt.getString("strPaymentID")
    }

    /** The receipt queue goes to the backend; it is cleared once everything was taken. */
    private fun syncTerminal(): String {
        // The count is taken before the post so the policy compares the answer with exactly what
        // was sent.
        val intCount = objStore.queueCount
        // The flag is set only for the duration of the post, and finally clears it even when the
        // post throws; while it is set, prepareHceCharge refuses new charges.
        objStore.setQueueSyncStarted(true)
        val objAnswer = try {
            HttpJson.post(
                objStore.baseURL + "/v1/terminals/receipts",
                JSONObject()
                    .put("strTerminalID", DeviceStore.STR_TERMINAL_ID)
                    .put("strTerminalQueueBatchID", objStore.receiptQueueBatchID)
                    .put("arrReceipts", objStore.receiptQueue)
            )
        } finally {
            objStore.setQueueSyncStarted(false)
        }
        val intAccepted = objAnswer.optInt("intAccepted")
        val intDuplicates = objAnswer.optInt("intDuplicates")
        val intRejected = objAnswer.optInt("intRejected")
        // The policy decides from the sent count and the three answer counts; when it says no, the
        // queue stays for a later sync.
        val bolClear = TerminalQueuePolicy.shouldClearAfterSync(intCount, intAccepted, intDuplicates, intRejected)
        if (bolClear) {
            objStore.clearReceiptQueue()
        }
        // Reached only when the post returned, so the timestamp marks the last answered sync,
        // whether the queue was cleared or not.
        objStore.setLastSyncTimestamp(Instant.now().toString())
        return "Angenommen $intAccepted, doppelt $intDuplicates, abgelehnt $intRejected; Queue " +
            if (bolClear) "geleert" else "bleibt"
    }

    companion object {
        /**
         * Prefix for IsoDep errors; the guest's status word and a period follow it.
         */
        private const val STR_PEER = "Gast-Handy antwortet mit"
    }
}
