/*
 * The activity ties the app together: onCreate builds DeviceStore, then the terminal, payment and
 * transfer helpers, then the first UI state, and only after that hands the launching intent to
 * handleIntent. Lab work goes through runInBackground, which runs it on the one worker thread and
 * posts the result back through objMainHandler. There, showMessage sets the message fields and
 * calls refresh. refresh derives the whole AndroidGuestWalletUiState anew each time, and Compose
 * redraws from objUiState. The screen's callbacks either pass straight to GuestPayment or
 * GuestTransfers, or write one setting to the store and refresh.
 */
package com.obnevia.devicetest

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.obnevia.wallet.P256Keys
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The launcher activity. It creates the store and the parts of the app, shows the wallet screen,
 * rebuilds the screen's state from DeviceStore after every change, and takes the lab's intents and
 * the deep links. Network work runs on one worker thread, so lab intents run in the order they
 * came; each outcome comes back to the main thread as the screen's headline and body.
 */
class MainActivity : ComponentActivity(), AndroidGuestWalletActions {
    /**
     * Set in onCreate before anything reads it; TerminalLabActions fetches it from here through a
     * getter on each use instead of holding its own reference.
     */
    internal lateinit var objStore: DeviceStore
    internal lateinit var objTerminal: TerminalLabActions
    internal lateinit var objPayment: GuestPayment
    internal lateinit var objTransfers: GuestTransfers
    /**
     * Every worker result is posted through this handler, so showMessage, refresh and the Compose
     * state are only written on the main thread.
     */
    internal val objMainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so lab tasks run strictly one after another in the order they were queued;
     * shutdown in onDestroy lets tasks already queued finish but accepts no new ones.
     */
    val objWorker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Null only until the first refresh in onCreate; setContent draws nothing while it is null.
     */
    private val objUiState = mutableStateOf<AndroidGuestWalletUiState?>(null)

    /** An outcome shown instead of PaymentStartCopy; null while no payment or lab action ran. */
    internal var strMessageHeadline: String? = null
    /**
     * Shown only while strMessageHeadline is non-null; otherwise the PaymentStartCopy body is
     * used.
     */
    internal var strMessageBody = ""
    /**
     * Copied as it stands into every UI state refresh builds.
     */
    internal var bolPendingSecondTap = false
    internal var bolPaymentSuccess = false
    /**
     * Only onMoreConfetti changes it, by one each time; the changed value in the UI state is what
     * the screen sees.
     */
    private var intWalletAttentionSeed = 0

    /**
     * Order matters: refresh reads objStore and objTransfers.bolBusy, so the store and all helpers
     * must exist before it runs. setContent then finds a non-null state on its first composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        objStore = DeviceStore(this)
        objTerminal = TerminalLabActions(this)
        objPayment = GuestPayment(this)
        objTransfers = GuestTransfers(this)
        refresh()
        setContent { objUiState.value?.let { AndroidGuestWalletScreen(it, this) } }
        // The intent that started the activity is handled here; intents for a running activity
        // come through onNewIntent.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent, not the launch one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        objWorker.shutdown()
        super.onDestroy()
    }

    /**
     * One intent can carry three independent things: a lab action, a snapshot request and a deep
     * link. A snapshot is queued on the worker after any background action from the same intent,
     * so it reports the state after that action.
     */
    private fun handleIntent(objIntent: Intent?) {
        if (objIntent == null) {
            return
        }
        val strAction = AndroidLabAutomationIntentPolicy.normalizedAction(
            objIntent.getStringExtra(AndroidLabAutomationIntentPolicy.STR_EXTRA_ACTION)
        )
        // The three guest actions are handled here. An empty normalized action means there is
        // nothing to do. Every other name goes to TerminalLabActions.perform, which silently
        // ignores names it does not know.
        when (strAction) {
            AndroidLabAutomationIntentPolicy.STR_ACTION_PREPARE_GUEST ->
                runInBackground("Wallet bereit") { prepareGuest(objIntent) }
            AndroidLabAutomationIntentPolicy.STR_ACTION_RELEASE_GUEST ->
                runInBackground("Wallet freigegeben") { releaseGuest(objIntent.getStringExtra(STR_EXTRA_CONFIRMATION)) }
            AndroidLabAutomationIntentPolicy.STR_ACTION_CHECK_BACKEND ->
                runInBackground("Backend erreichbar") { checkBackend() }
            "" -> Unit
            else -> objTerminal.perform(strAction, objIntent)
        }
        // The dump flag may come as a boolean extra or as a string extra; the policy decides from
        // both.
        if (AndroidLabSnapshotIntentPolicy.shouldDump(
                objIntent.getBooleanExtra(AndroidLabSnapshotIntentPolicy.STR_EXTRA_DUMP_BOOLEAN, false),
                objIntent.getStringExtra(AndroidLabSnapshotIntentPolicy.STR_EXTRA_DUMP_STRING)
            )
        ) {
            runInBackground("Lab Snapshot") { labSnapshot() }
        }
        val strUrl = objIntent.dataString
        // Only VIEW intents with data are deep links. A host equal to TransferRequestUrl.STR_HOST,
        // ignoring case, goes to the transfers. Any other host, or none, goes to the payment link
        // handler.
        if (Intent.ACTION_VIEW == objIntent.action && strUrl != null) {
            if (TransferRequestUrl.STR_HOST.equals(objIntent.data?.host, ignoreCase = true)) {
                objTransfers.openTransferLink(strUrl)
            } else {
                objPayment.openPaymentLink(strUrl)
            }
        }
    }

    /**
     * Runs objWork on the worker thread. Its answer is logged and becomes the body under
     * strHeadline; an error is logged and shown instead, never thrown.
     */
    internal fun runInBackground(strHeadline: String, objWork: () -> String) {
        objWorker.execute {
            // runCatching catches every Throwable, so a failed check() in prepareGuest or
            // releaseGuest becomes an error message instead of crashing the worker.
            val objResult = runCatching(objWork)
            objMainHandler.post {
                objResult.onSuccess {
                    Log.i(STR_LOG_TAG, "$strHeadline: $it")
                    showMessage(strHeadline, it)
                }.onFailure { showError(it) }
            }
        }
    }

    /**
     * A non-null headline makes refresh show this message instead of PaymentStartCopy. In this
     * file only onPaymentStartModeChanged sets it back to null.
     */
    internal fun showMessage(strHeadline: String, strBody: String) {
        strMessageHeadline = strHeadline
        strMessageBody = strBody
        refresh()
    }

    internal fun showError(errAny: Throwable) {
        // The error text is computed twice; both calls give the same result for the same
        // Throwable.
        Log.e(STR_LOG_TAG, "Fehler: " + errorText(errAny), errAny)
        showMessage("Fehler", errorText(errAny))
    }

    /** Builds the screen's state anew from DeviceStore and the running payment and transfer. */
    fun refresh() {
        // Both the balance and the transfer screen's available amount come from this one value, so
        // they always agree.
        val intAvailableCent = DemoCheckoutPolicy.availableCent(objStore.reserveCent, objStore.localSpentCent)
        val strCertificateJSON = objStore.walletCertificateJSON
        val objCopy = PaymentStartCopy.forMode(objStore.paymentStartMode)
        objUiState.value = AndroidGuestWalletUiState(
            strBalance = DemoCheckoutPolicy.formatEuro(intAvailableCent),
            strLastTopUp = DemoCheckoutPolicy.formatEuro(objStore.lastTopUpCent),
            bolWalletReady = strCertificateJSON.isNotEmpty()
                && !CertificateFreshnessPolicy.isExpired(strCertificateJSON, Instant.now()),
            bolPendingSecondTap = bolPendingSecondTap,
            bolPaymentSuccess = bolPaymentSuccess,
            strHeadline = strMessageHeadline ?: objCopy.strHeadline,
            strBody = if (strMessageHeadline == null) objCopy.strBody else strMessageBody,
            arrReceipts = receipts(),
            bolDarkMode = objStore.isDarkMode,
            strNfcMode = objStore.nfcMode,
            strPaymentStartMode = objStore.paymentStartMode,
            bolBleSendImmediatelyAfterApproval = objStore.bleSendImmediatelyAfterApproval,
            intBleReadyRssiThresholdDBm = objStore.bleReadyRssiThresholdDBm,
            intBleReadyStableMillis = objStore.bleReadyStableMillis,
            strBuildSummary = buildSummary(),
            intWalletAttentionSeed = intWalletAttentionSeed,
            bolTransferBusy = objTransfers.bolBusy,
            strTransferReceiveCode = objTransfers.strReceiveCode,
            strTransferReceiveStatus = objTransfers.strReceiveStatus,
            strTransferReceiveQrPayload = objTransfers.strReceiveQrPayload,
            strTransferMessage = objTransfers.strMessage,
            strTransferDirection = objTransfers.strDirection,
            strTransferAmount = objTransfers.strAmount,
            strTransferAvailable = DemoCheckoutPolicy.formatEuro(intAvailableCent),
            strTransferPendingRecipientDeviceID = objTransfers.strPendingRecipientDeviceID,
            strTransferPendingAmount = objTransfers.strPendingAmount
        )
    }

    /**
     * Walks the history from the last index down to 0, so the last stored entry comes first on the
     * screen. Entries that are not JSON objects are dropped by mapNotNull. Example:
     * {"intAmountCent":550} gives 550 cents as both amount and base, an empty tip, and empty time
     * and merchant.
     */
    private fun receipts(): List<AndroidGuestReceiptUi> {
        val arrHistory = objStore.customerReceiptHistory
        return (arrHistory.length() - 1 downTo 0).mapNotNull { intIndex ->
            arrHistory.optJSONObject(intIndex)?.let { objReceipt ->
                val intAmountCent = objReceipt.optInt("intAmountCent", 0)
                AndroidGuestReceiptUi(
                    strAmount = DemoCheckoutPolicy.formatEuro(intAmountCent),
                    strBaseAmount = DemoCheckoutPolicy.formatEuro(objReceipt.optInt("intBaseAmountCent", intAmountCent)),
                    strTipAmount = if (objReceipt.has("intTipAmountCent")) DemoCheckoutPolicy.formatEuro(objReceipt.optInt("intTipAmountCent")) else "",
                    strTime = objReceipt.optString("timeStampPayment", ""),
                    strMerchant = objReceipt.optString("strTerminalID", "")
                )
            }
        }
    }

    /**
     * Used both on the screen and in the lab snapshot, so both show the same build identification.
     */
    private fun buildSummary(): String =
        "${BuildConfig.OBNEVIA_APP_KIND} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, " +
            "${BuildConfig.BUILD_TYPE}) ${BuildConfig.OBNEVIA_BUILD_COMMIT} ${BuildConfig.OBNEVIA_BUILD_TIMESTAMP}"

    override fun onStartPayment() = objPayment.onStartPayment()

    override fun onConfirmTransfer() = objTransfers.onConfirmTransfer()

    override fun onStartTransferSendScan(intAmountCent: Int) = objTransfers.onStartTransferSendScan(intAmountCent)

    override fun onClearTransferSend() = objTransfers.onClearTransferSend()

    override fun onStartTransferReceive() = objTransfers.onStartTransferReceive()

    override fun onRefreshTransferReceive() = objTransfers.onRefreshTransferReceive()

    override fun onRotateTransferReceiveQr() = objTransfers.onRotateTransferReceiveQr()

    override fun onCancelTransferReceive() = objTransfers.onCancelTransferReceive()

    override fun onFinishTransfer() = objTransfers.onFinishTransfer()

    /**
     * Only IllegalArgumentException from the store becomes an error message; any other exception
     * from addGuestTopUp is not caught here.
     */
    override fun onTopUp(intAmountCent: Int) {
        try {
            objStore.addGuestTopUp(intAmountCent)
            refresh()
        } catch (errAny: IllegalArgumentException) {
            showError(errAny)
        }
    }

    override fun onMoreConfetti() {
        intWalletAttentionSeed += 1
        refresh()
    }

    override fun onNfcModeChanged(strNfcMode: String) {
        objStore.setNfcMode(strNfcMode)
        refresh()
    }

    override fun onBleSendImmediatelyAfterApprovalChanged(bolEnabled: Boolean) {
        objStore.setBleSendImmediatelyAfterApproval(bolEnabled)
        refresh()
    }

    override fun onBleReadyRssiChanged(intThresholdDBm: Int) {
        objStore.setBleReadyRssiThresholdDBm(intThresholdDBm)
        refresh()
    }

    override fun onBleReadyStableMillisChanged(intStableMillis: Int) {
        objStore.setBleReadyStableMillis(intStableMillis)
        refresh()
    }

    /**
     * The headline is cleared so that the new mode's PaymentStartCopy replaces any old outcome at
     * once.
     */
    override fun onPaymentStartModeChanged(strPaymentStartMode: String) {
        objStore.setPaymentStartMode(strPaymentStartMode)
        strMessageHeadline = null
        refresh()
    }

    /**
     * A null intent means no set-up text, so prepareGuest uses the base URL and terminal key
     * already stored.
     */
    override fun onSetupWallet() = runInBackground("Wallet bereit") { prepareGuest(null) }

    override fun onThemeModeChanged(bolDarkMode: Boolean) {
        objStore.setDarkMode(bolDarkMode)
        refresh()
    }

    /**
     * Lab intent prepare-guest and the set-up button: the terminal's set-up text (or bare key) is
     * stored first, then an event config and a reserve of its whole offline budget come from the
     * backend, and the verified wallet certificate replaces the wallet.
     */
    private fun prepareGuest(objIntent: Intent?): String {
        // The set-up payload extra wins. If it is absent or blank, the terminal public key extra
        // is used as the set-up text instead.
        val strSetupPayload = objIntent?.getStringExtra(AndroidLabAutomationIntentPolicy.STR_EXTRA_GUEST_SETUP_PAYLOAD)
        val strSetupText = if (strSetupPayload.isNullOrBlank()) {
            objIntent?.getStringExtra(AndroidLabAutomationIntentPolicy.STR_EXTRA_TERMINAL_PUBLIC_KEY)
        } else {
            strSetupPayload
        }
        if (!strSetupText.isNullOrBlank()) {
            // The URL and the key are each stored only when parsing gives a non-empty value, so
            // text holding only a key keeps the stored base URL. Both are written before the check
            // below, so they stay stored even if that check fails.
            AndroidLabSetupPayload.backendURLFromText(strSetupText).takeIf { it.isNotEmpty() }?.let { objStore.setBaseURL(it) }
            AndroidLabSetupPayload.terminalPublicKeyFromText(strSetupText).takeIf { it.isNotEmpty() }?.let { objStore.setTerminalPublicKey(it) }
        }
        // Refuses to replace the wallet while a payment waits for the terminal's ACK. The failed
        // check reaches the screen as an error through runInBackground.
        check(GuestPendingAckPolicy.canReplaceGuestWallet(objStore.hasPendingCustomerReceipt())) {
            "Eine Zahlung wartet noch auf die Terminal-Bestätigung; die Wallet bleibt."
        }
        val objConfig = loadEventConfig()
        val objDeviceKey = P256Keys.ensureAndroidSigningKey(DeviceStore.STR_CUSTOMER_KEY_ALIAS)
        // The reserve asks for the config's whole intMaxOfflineBudgetCent. It is bound to this
        // device's public key from the customer key alias.
        val objReserve = HttpJson.post(
            objStore.baseURL + "/v1/wallets/reserve",
            JSONObject()
                .put("strTenantID", DeviceStore.STR_TENANT_ID)
                .put("strEventID", DeviceStore.STR_EVENT_ID)
                .put("strCustomerID", DeviceStore.STR_CUSTOMER_ID)
                .put("strDeviceID", DeviceStore.STR_DEVICE_ID)
                .put("strDevicePublicKey", P256Keys.exportUncompressedPublicKey(objDeviceKey))
                .put("strCurrency", STR_CURRENCY)
                .put("intAmountCent", objConfig.getInt("intMaxOfflineBudgetCent"))
        )
        // The certificate is checked against the fresh config, the fixed IDs, the currency and the
        // current time before anything is stored; if that step throws, the old wallet stays.
        val objCertificate = GuestWalletCertificateGuard.verifiedCertificateFromReserve(
            objReserve, objConfig, DeviceStore.STR_TENANT_ID, DeviceStore.STR_EVENT_ID,
            DeviceStore.STR_CUSTOMER_ID, DeviceStore.STR_DEVICE_ID, STR_CURRENCY, Instant.now()
        )
        // The wallet ID and amount stored are the ones from the backend's answer, not the amount
        // requested.
        objStore.setWalletCertificate(objCertificate, objReserve.getString("strOfflineWalletID"), objReserve.getInt("intAmountCent"))
        return "Reserve " + DemoCheckoutPolicy.formatEuro(objStore.reserveCent) + " für " + objStore.offlineWalletID
    }

    /** The event's config from the backend, stored; the guest and the terminal both start from it. */
    internal fun loadEventConfig(): JSONObject {
        // Stores the config before returning it, so both prepareGuest and prepareTerminal leave
        // the fetched config in DeviceStore.
        val objConfig = HttpJson.get(objStore.baseURL + "/v1/events/" + DeviceStore.STR_EVENT_ID + "/config")
        objStore.setEventConfig(objConfig)
        return objConfig
    }

    /** Lab intent release-guest: the mirror receipts go to the backend, then the wallet is reset. */
    private fun releaseGuest(strConfirmation: String?): String {
        check(GuestPendingAckPolicy.canReleaseGuestWallet(objStore.hasPendingCustomerReceipt())) {
            "Eine Zahlung wartet noch auf die Terminal-Bestätigung; die Wallet bleibt."
        }
        // The release needs the wallet ID as strConfirmation; the policy also sees spent cents and
        // the receipt count.
        check(
            GuestWalletReleasePolicy.canReleaseWallet(
                strConfirmation, objStore.offlineWalletID, objStore.localSpentCent, objStore.customerReceiptCount
            )
        ) { "Freigabe braucht die Wallet-ID als Bestätigung ($STR_EXTRA_CONFIRMATION)." }
        // The mirror queue is cleared and the wallet reset only after the post returned an answer;
        // if the post throws, queue and wallet stay as they were.
        objStore.setCustomerMirrorSyncStarted(true)
        val objAnswer = HttpJson.post(
            objStore.baseURL + "/v1/wallets/release",
            JSONObject()
                .put("strOfflineWalletID", objStore.offlineWalletID)
                .put("strCustomerID", DeviceStore.STR_CUSTOMER_ID)
                .put("strDeviceID", DeviceStore.STR_DEVICE_ID)
                .put("arrReceipts", objStore.customerMirrorQueue)
        )
        objStore.setCustomerMirrorSyncStarted(false)
        objStore.setCustomerMirrorLastSyncTimestamp(Instant.now().toString())
        objStore.clearCustomerMirrorQueue()
        objStore.resetGuestWallet()
        // Missing fields in the answer count as 0 cents through optInt.
        return "Ausgegeben " + DemoCheckoutPolicy.formatEuro(objAnswer.optInt("intSpentCent")) +
            ", freigegeben " + DemoCheckoutPolicy.formatEuro(objAnswer.optInt("intReleasedCent"))
    }

    private fun checkBackend(): String {
        val objHealth = HttpJson.get(objStore.baseURL + "/health")
        // Stored as status and time, e.g. "ok" plus the server's timeStampNow; a missing status
        // becomes "-".
        objStore.setBackendHealthSummary(objHealth.optString("strStatus", "-") + " " + objHealth.optString("timeStampNow", ""))
        return objStore.backendHealthSummary
    }

    /**
     * Runs on the worker. The formatter's arguments are positional, so their order must match
     * androidSnapshot's parameters.
     */
    private fun labSnapshot(): String {
        val objNfcAdapter = NfcAdapter.getDefaultAdapter(this)
        return DeviceLabEvidenceFormatter.androidSnapshot(
            objStore.baseURL,
            objStore.backendHealthSummary,
            if (ObneViaHceService.isNetworkOnline(this)) "online" else "offline",
            buildSummary(),
            objStore.labRole,
            DeviceStore.STR_TENANT_ID,
            DeviceStore.STR_EVENT_ID,
            DeviceStore.STR_CUSTOMER_ID,
            DeviceStore.STR_DEVICE_ID,
            DeviceStore.STR_MERCHANT_ID,
            DeviceStore.STR_TERMINAL_ID,
            objStore.offlineWalletID,
            objStore.reserveCent,
            objStore.localSpentCent,
            objStore.counter,
            objStore.customerReceiptCount,
            objStore.customerReceiptAmountCent,
            objStore.hasPendingCustomerReceipt(),
            objStore.queueCount,
            objStore.queueAmountCent,
            objStore.receiptQueueBatchID,
            objStore.isQueueSyncStarted,
            objStore.isGuestAckOpen,
            objStore.lastSyncTimestamp,
            objStore.serverPublicKey.isNotEmpty(),
            objStore.eventMaxPaymentCent,
            objStore.revocationCount,
            when {
                // A null adapter means the device has no NFC; otherwise the adapter's enabled
                // state is reported.
                objNfcAdapter == null -> "kein NFC"
                objNfcAdapter.isEnabled -> "an"
                else -> "aus"
            },
            "Guest: " + DeviceLabEvidenceFormatter.valueOrDash(objStore.hceDiagnostic) +
                " / Terminal: " + DeviceLabEvidenceFormatter.valueOrDash(objStore.terminalHceDiagnostic),
            TerminalQueueInspector.summary(objStore.receiptQueue),
            "Mirror Queue " + objStore.customerMirrorQueueCount + ", letzter Mirror-Sync " +
                DeviceLabEvidenceFormatter.valueOrDash(objStore.customerMirrorLastSyncTimestamp)
        )
    }

    companion object {
        const val STR_LOG_TAG = "obneViaApp"
        const val STR_CURRENCY = "EUR"
        /** Lab extra for release-guest: the wallet ID, where GuestWalletReleasePolicy asks for it. */
        const val STR_EXTRA_CONFIRMATION = "strConfirmation"

        /**
         * Uses the trimmed message when it is non-empty; a null or blank message falls back to the
         * class's simple name, e.g. "IllegalStateException".
         */
        internal fun errorText(errAny: Throwable): String =
            errAny.message?.trim()?.takeIf { it.isNotEmpty() } ?: errAny.javaClass.simpleName
    }
}
