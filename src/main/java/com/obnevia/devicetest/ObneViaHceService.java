/*
 * Emulates an NFC card that acts as either a paying customer wallet or a payment terminal, chosen
 * on every APDU from the lab role in DeviceStore. As a customer it collects a signed terminal
 * challenge in chunks, checks it, builds and signs a receipt, serves the payment payload in
 * indexed chunks, and later takes the terminal's countersigned receipt ack and moves the receipt
 * cursor forward. As a terminal it prepares its stored challenge and ack packages in JSON and
 * binary form at SELECT, receives a customer receipt, validates it offline, countersigns and
 * queues it, then serves the ack. Chunk buffers and arrays hold per-tap state and are cleared on
 * SELECT AID and on deactivation, while DeviceStore holds everything that must outlive a tap.
 */
package com.obnevia.devicetest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import com.obnevia.wallet.Base64Url;
import com.obnevia.wallet.CanonicalJson;
import com.obnevia.wallet.OfflineTerminalValidator;
import com.obnevia.wallet.P256Keys;
import com.obnevia.wallet.ObneViaApdu;
import com.obnevia.wallet.ObneViaBinaryCodec;
import com.obnevia.wallet.ProtocolHash;
import com.obnevia.wallet.ProtocolPayloads;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class ObneViaHceService extends HostApduService {
    private static final String STR_HCE_LOG_TAG = "obneViaHce";

    /**
     * Collects customer-role challenge chunks until the chunk flagged last arrives, then is parsed
     * as UTF-8 JSON.
     */
    private final ByteArrayOutputStream objChallengeBuffer = new ByteArrayOutputStream();
    private final ByteArrayOutputStream objTerminalReceiptBuffer = new ByteArrayOutputStream();
    /**
     * Kept as raw bytes because the terminal role may receive this receipt either as UTF-8 JSON or
     * in the binary codec, and the INS of the last chunk decides how to decode it.
     */
    private final ByteArrayOutputStream objCustomerReceiptBuffer = new ByteArrayOutputStream();
    private byte[][] arrReceiptChunks = new byte[0][];
    /**
     * Terminal-role chunk arrays come in JSON/binary pairs built from the same package, and the
     * reader picks the encoding through the INS it sends.
     */
    private byte[][] arrTerminalChallengeChunks = new byte[0][];
    private byte[][] arrTerminalChallengeBinaryChunks = new byte[0][];
    private byte[][] arrTerminalReceiptAckChunks = new byte[0][];
    private byte[][] arrTerminalReceiptAckBinaryChunks = new byte[0][];
    /**
     * In-memory copy of the customer receipt awaiting its ack. When it is null, for example after
     * onDeactivated or on a forReader instance, acceptTerminalReceiptAck falls back to the copy
     * persisted in DeviceStore.
     */
    private JSONObject objPendingReceipt;

    /**
     * The same receipt signing and checking for the app's own NFC and BLE reader side, which the
     * system does not bind: an instance on the given context, never started as a service.
     */
    static ObneViaHceService forReader(Context objContext) {
        // Attaching a base context lets the instance serve as the Context for DeviceStore and for
        // getSystemService in isNetworkOnline, which would otherwise fail on an unattached
        // service; the application context is used rather than the caller's.
        final ObneViaHceService objService = new ObneViaHceService();
        objService.attachBaseContext(objContext.getApplicationContext());
        return objService;
    }

    @Override
    public byte[] processCommandApdu(byte[] binCommandApdu, Bundle objExtras) {
        // Every exception below is caught at the end and answered with SW_WRONG_DATA, so a failed
        // check never leaves the reader without a status word.
        try {
            // SELECT AID opens a new tap: all per-tap state is cleared for both roles so no
            // transfer continues from an earlier tap.
            if (ObneViaApdu.isSelectAid(binCommandApdu)) {
                objChallengeBuffer.reset();
                objTerminalReceiptBuffer.reset();
                objCustomerReceiptBuffer.reset();
                arrReceiptChunks = new byte[0][];
                arrTerminalChallengeChunks = new byte[0][];
                arrTerminalChallengeBinaryChunks = new byte[0][];
                arrTerminalReceiptAckChunks = new byte[0][];
                arrTerminalReceiptAckBinaryChunks = new byte[0][];
                objPendingReceipt = null;
                final DeviceStore objStore = new DeviceStore(this);
                // In the terminal role a missing or refused package makes
                // prepareTerminalHceSession throw, so SELECT itself answers SW_WRONG_DATA and the
                // reader learns at once that there is nothing to read.
                if (isTerminalRole(objStore)) {
                    prepareTerminalHceSession(objStore);
                    recordTerminalHceDiagnostic("SELECT AID empfangen");
                } else {
                    recordHceDiagnostic("SELECT AID empfangen");
                }
                return ObneViaApdu.SW_OK;
            }

            // The role is read again for each APDU, so a role change in DeviceStore applies from
            // the next command.
            final DeviceStore objStore = new DeviceStore(this);
            if (isTerminalRole(objStore)) {
                return processTerminalHceCommand(objStore, binCommandApdu);
            }

            final int intIns = ObneViaApdu.ins(binCommandApdu);
            // terminal challenge chunk from the reader
            if (intIns == ObneViaApdu.INS_PUT_CHALLENGE) {
                // P1 == 0 marks the first chunk, so a retried transfer starts over as with
                // INS_PUT_TERMINAL_RECEIPT.
                if (ObneViaApdu.p1(binCommandApdu) == 0) {
                    objChallengeBuffer.reset();
                }
                final byte[] binData = ObneViaApdu.data(binCommandApdu);
                objChallengeBuffer.write(binData, 0, binData.length);
                // Only the last chunk triggers parsing and signing. If createPaymentPayload throws
                // (for instance because an ack is still open), arrReceiptChunks stays empty and
                // the buffer is kept until the next chunk with P1 == 0.
                if (ObneViaApdu.isLast(binCommandApdu)) {
                    final JSONObject objPaymentPayload = createPaymentPayload(
                            new JSONObject(objChallengeBuffer.toString("UTF-8"))
                    );
                    final byte[] binPaymentPayload = objPaymentPayload.toString().getBytes("UTF-8");
                    // From here INS_GET_RECEIPT serves the payment payload chunk by chunk. Before
                    // a challenge completes there are zero chunks, and every read answers
                    // SW_NO_MORE_CHUNKS.
                    arrReceiptChunks = ObneViaApdu.dataChunks(binPaymentPayload);
                    final JSONObject objReceipt = objPaymentPayload.getJSONObject("objReceipt");
                    recordHceDiagnostic("Receipt bereit: " + objReceipt.optString("strPaymentID", "-")
                            + " / " + objReceipt.optInt("intAmountCent", 0) + " Cent");
                }
                return ObneViaApdu.SW_OK;
            }

            // terminal receipt ack chunk
            if (intIns == ObneViaApdu.INS_PUT_TERMINAL_RECEIPT) {
                if (ObneViaApdu.p1(binCommandApdu) == 0) {
                    objTerminalReceiptBuffer.reset();
                }
                final byte[] binData = ObneViaApdu.data(binCommandApdu);
                objTerminalReceiptBuffer.write(binData, 0, binData.length);
                if (ObneViaApdu.isLast(binCommandApdu)) {
                    final JSONObject objReceipt = new JSONObject(objTerminalReceiptBuffer.toString("UTF-8"));
                    // If the ack is rejected the exception skips the reset below, and the next
                    // transfer clears the buffer through its P1 == 0 chunk.
                    acceptTerminalReceiptAck(objStore, objReceipt);
                    recordHceDiagnostic("ACK gespeichert: " + objReceipt.optString("strPaymentID", "-")
                            + " / " + objReceipt.optInt("intAmountCent", 0) + " Cent");
                    objTerminalReceiptBuffer.reset();
                }
                return ObneViaApdu.SW_OK;
            }

            // read receipt chunk
            if (intIns != ObneViaApdu.INS_GET_RECEIPT) {
                return ObneViaApdu.SW_NOT_FOUND;
            }

            // P1 is the chunk index. With a payload split into three chunks, P1 = 0, 1 and 2
            // return data plus SW_OK, and P1 = 3 returns SW_NO_MORE_CHUNKS, which tells the reader
            // to stop.
            final int intIndex = ObneViaApdu.p1(binCommandApdu);
            if (intIndex >= arrReceiptChunks.length) {
                return ObneViaApdu.SW_NO_MORE_CHUNKS;
            }
            return ObneViaApdu.appendStatus(arrReceiptChunks[intIndex], ObneViaApdu.SW_OK);
        } catch (Exception errAny) {
            // Choosing the diagnostic slot needs DeviceStore again. If that lookup fails too, the
            // error is still written to the customer slot.
            try {
                final DeviceStore objStore = new DeviceStore(this);
                if (isTerminalRole(objStore)) {
                    recordTerminalHceDiagnostic("Fehler: " + diagnosticMessage(errAny));
                } else {
                    recordHceDiagnostic("Fehler: " + diagnosticMessage(errAny));
                }
            } catch (Exception ignored) {
                recordHceDiagnostic("Fehler: " + diagnosticMessage(errAny));
            }
            return ObneViaApdu.SW_WRONG_DATA;
        }
    }

    @Override
    public void onDeactivated(int intReason) {
        // Only the case of a transaction still waiting is logged. The state is then cleared
        // exactly as on SELECT, but the pending customer receipt and the open guest ack stay in
        // DeviceStore, so a later tap can finish them.
        final DeviceStore objStore = new DeviceStore(this);
        if (isTerminalRole(objStore)) {
            if (objStore.isGuestAckOpen()) {
                recordTerminalHceDiagnostic("ACK wartet auf Customer Reader.");
            }
        } else if (objPendingReceipt != null) {
            recordHceDiagnostic("Abschluss wartet auf Terminal-Bestaetigung.");
        }
        objChallengeBuffer.reset();
        objTerminalReceiptBuffer.reset();
        objCustomerReceiptBuffer.reset();
        arrReceiptChunks = new byte[0][];
        arrTerminalChallengeChunks = new byte[0][];
        arrTerminalChallengeBinaryChunks = new byte[0][];
        arrTerminalReceiptAckChunks = new byte[0][];
        arrTerminalReceiptAckBinaryChunks = new byte[0][];
        objPendingReceipt = null;
    }

    private boolean isTerminalRole(DeviceStore objStore) {
        // Matching is a case-insensitive substring test: "Terminal" and "pos-terminal" both count
        // as terminal, and every other value means customer. A null role would throw
        // NullPointerException.
        return objStore.getLabRole().toLowerCase(Locale.US).contains("terminal");
    }

    private void prepareTerminalHceSession(DeviceStore objStore) throws Exception {
        final String strChallengePackageJSON = objStore.getTerminalChallengePackageJSON();
        final String strAckPackageJSON = objStore.getTerminalReceiptAckPackageJSON();
        // TerminalHceSessionPolicy decides whether the two stored packages, either of which may be
        // empty, are enough to open a session.
        if (!TerminalHceSessionPolicy.canPrepareHceSession(strChallengePackageJSON, strAckPackageJSON)) {
            throw new IllegalStateException("terminal challenge package missing");
        }
        if (strChallengePackageJSON.isEmpty()) {
            arrTerminalChallengeChunks = new byte[0][];
            arrTerminalChallengeBinaryChunks = new byte[0][];
        } else {
            final JSONObject objChallengePackage = new JSONObject(strChallengePackageJSON);
            // Challenge packages whose final transport is BLE GATT are refused on this AID, which
            // makes SELECT fail with SW_WRONG_DATA.
            if (DeviceStore.STR_FINAL_TRANSPORT_BLE_GATT.equals(objChallengePackage.optString("strFinalTransport", ""))) {
                throw new IllegalStateException("private AID disabled for qr-ble checkout");
            }
            // Both encodings are built once at SELECT, so chunk reads only index into arrays and
            // the JSON and binary paths always serve the same package.
            arrTerminalChallengeChunks = ObneViaApdu.dataChunks(
                    strChallengePackageJSON.getBytes("UTF-8")
            );
            arrTerminalChallengeBinaryChunks = ObneViaApdu.dataChunks(
                    ObneViaBinaryCodec.encodeObject(objChallengePackage)
            );
        }
        // An ack package left from an earlier tap is offered again, so a customer reader that lost
        // the ack can fetch it in a new session.
        arrTerminalReceiptAckChunks = strAckPackageJSON.isEmpty() ? new byte[0][]
                : ObneViaApdu.dataChunks(strAckPackageJSON.getBytes("UTF-8"));
        arrTerminalReceiptAckBinaryChunks = strAckPackageJSON.isEmpty() ? new byte[0][]
                : ObneViaApdu.dataChunks(
                        ObneViaBinaryCodec.encodeObject(new JSONObject(strAckPackageJSON))
                );
    }

    /**
     * Routes terminal-role commands by INS. Each JSON instruction and its _BIN counterpart share
     * one handler, which chooses the chunk array or decoder by INS.
     */
    private byte[] processTerminalHceCommand(DeviceStore objStore, byte[] binCommandApdu) throws Exception {
        final int intIns = ObneViaApdu.ins(binCommandApdu);
        // read terminal challenge (json / binary)
        if (intIns == ObneViaApdu.INS_GET_TERMINAL_CHALLENGE || intIns == ObneViaApdu.INS_GET_TERMINAL_CHALLENGE_BIN) {
            return readTerminalChallenge(objStore, intIns, binCommandApdu);
        }
        // read receipt ack (json / binary)
        if (intIns == ObneViaApdu.INS_GET_TERMINAL_RECEIPT || intIns == ObneViaApdu.INS_GET_TERMINAL_RECEIPT_BIN) {
            return readTerminalReceiptAck(objStore, intIns, binCommandApdu);
        }
        // customer receipt from reader (json / binary)
        if (intIns == ObneViaApdu.INS_PUT_CUSTOMER_RECEIPT || intIns == ObneViaApdu.INS_PUT_CUSTOMER_RECEIPT_BIN) {
            return receiveCustomerReceipt(objStore, intIns, binCommandApdu);
        }
        return ObneViaApdu.SW_NOT_FOUND;
    }

    /**
     * Only reads, with no store changes. A diagnostic is written for each chunk served, including
     * repeated reads.
     */
    private byte[] readTerminalChallenge(DeviceStore objStore, int intIns, byte[] binCommandApdu) throws Exception {
        final int intIndex = ObneViaApdu.p1(binCommandApdu);
        final byte[][] arrChunks = intIns == ObneViaApdu.INS_GET_TERMINAL_CHALLENGE_BIN
                ? arrTerminalChallengeBinaryChunks
                : arrTerminalChallengeChunks;
        if (intIndex >= arrChunks.length) {
            return ObneViaApdu.SW_NO_MORE_CHUNKS;
        }
        recordTerminalHceDiagnostic("Challenge gelesen (" + transportLabel(intIns) + "): Chunk " + intIndex);
        return ObneViaApdu.appendStatus(arrChunks[intIndex], ObneViaApdu.SW_OK);
    }

    private byte[] readTerminalReceiptAck(DeviceStore objStore, int intIns, byte[] binCommandApdu) throws Exception {
        final int intIndex = ObneViaApdu.p1(binCommandApdu);
        final byte[][] arrChunks = intIns == ObneViaApdu.INS_GET_TERMINAL_RECEIPT_BIN
                ? arrTerminalReceiptAckBinaryChunks
                : arrTerminalReceiptAckChunks;
        if (intIndex >= arrChunks.length) {
            return ObneViaApdu.SW_NO_MORE_CHUNKS;
        }
        // The response is built before the store is cleared, and the in-memory arrays stay as they
        // are, so repeated reads in the same session still return data.
        final byte[] binResponse = ObneViaApdu.appendStatus(arrChunks[intIndex], ObneViaApdu.SW_OK);
        // Completion depends on the index alone. With two chunks, reading P1 = 1 closes the guest
        // ack and clears both stored packages, whether or not chunk 0 was read before it.
        if (intIndex == arrChunks.length - 1) {
            objStore.setGuestAckOpen(false);
            objStore.setTerminalChallengePackage(null);
            objStore.setTerminalReceiptAckPackage(null);
            recordTerminalHceDiagnostic("ACK an Customer Reader gesendet (" + transportLabel(intIns) + ")");
        }
        return binResponse;
    }

    private byte[] receiveCustomerReceipt(DeviceStore objStore, int intIns, byte[] binCommandApdu) throws Exception {
        // P1 == 0 restarts the transfer, so a retried upload does not append to bytes left from a
        // failed attempt.
        if (ObneViaApdu.p1(binCommandApdu) == 0) {
            objCustomerReceiptBuffer.reset();
        }
        final byte[] binData = ObneViaApdu.data(binCommandApdu);
        objCustomerReceiptBuffer.write(binData, 0, binData.length);
        if (ObneViaApdu.isLast(binCommandApdu)) {
            final byte[] binPayload = objCustomerReceiptBuffer.toByteArray();
            // INS_PUT_CUSTOMER_RECEIPT_BIN carries the binary codec and INS_PUT_CUSTOMER_RECEIPT
            // carries UTF-8 JSON. Both are answered with the same ACK package in both encodings.
            final JSONObject objPayload = intIns == ObneViaApdu.INS_PUT_CUSTOMER_RECEIPT_BIN
                    ? ObneViaBinaryCodec.decodeObject(binPayload)
                    : new JSONObject(new String(binPayload, "UTF-8"));
            // For a payment ID that already has an ack, the stored ack comes back unchanged, so a
            // reader retrying after a lost response does not queue the receipt twice.
            final JSONObject objAckPackage = acceptCustomerReceiptFromReader(objStore, objPayload);
            // The ack arrays are replaced in memory, so the reader can fetch the ack with
            // INS_GET_TERMINAL_RECEIPT(_BIN) in the same session without a new SELECT.
            arrTerminalReceiptAckChunks = ObneViaApdu.dataChunks(
                    objAckPackage.toString().getBytes("UTF-8")
            );
            arrTerminalReceiptAckBinaryChunks = ObneViaApdu.dataChunks(
                    ObneViaBinaryCodec.encodeObject(objAckPackage)
            );
            recordTerminalHceDiagnostic("Receipt empfangen und queued (" + transportLabel(intIns)
                    + ", " + binPayload.length + " bytes): "
                    + objAckPackage.getJSONObject("objReceipt").optString("strPaymentID", "-"));
            objCustomerReceiptBuffer.reset();
        }
        return ObneViaApdu.SW_OK;
    }

    /**
     * Maps the three _BIN instructions to the binary label. Every other INS, including the JSON
     * variants, gets the JSON label.
     */
    private String transportLabel(int intIns) {
        if (intIns == ObneViaApdu.INS_GET_TERMINAL_CHALLENGE_BIN
                || intIns == ObneViaApdu.INS_PUT_CUSTOMER_RECEIPT_BIN
                || intIns == ObneViaApdu.INS_GET_TERMINAL_RECEIPT_BIN) {
            return DeviceStore.STR_NFC_MODE_BINARY;
        }
        return DeviceStore.STR_NFC_MODE_JSON;
    }

    /**
     * Terminal-side acceptance of a customer payment: an idempotency check, then offline
     * validation against the stored challenge, countersigning, queuing, and building the ack
     * package that is persisted and returned.
     */
    JSONObject acceptCustomerReceiptFromReader(
            DeviceStore objStore,
            JSONObject objPaymentPayload
    ) throws Exception {
        if (!objPaymentPayload.has("objWalletCertificate") || !objPaymentPayload.has("objReceipt")) {
            throw new IllegalStateException("customer reader payload missing wallet certificate or receipt");
        }
        // The duplicate check runs before the challenge is needed, so a retry with a known payment
        // ID succeeds without another validation.
        final JSONObject objExistingAck = existingAckForReceipt(
                objStore,
                objPaymentPayload.getJSONObject("objReceipt").optString("strPaymentID", "")
        );
        if (objExistingAck != null) {
            return objExistingAck;
        }

        final String strChallengeJSON = objStore.getTerminalChallengeJSON();
        if (strChallengeJSON.isEmpty()) {
            throw new IllegalStateException("terminal challenge missing");
        }
        final JSONObject objChallenge = new JSONObject(strChallengeJSON);
        // Validation uses the stored challenge, the server key, the event's payment limit, the
        // current time and the revocation list. Any failure throws and nothing below is stored.
        final JSONObject objReceipt = OfflineTerminalValidator.validatedReceiptFromPayload(
                objPaymentPayload,
                objChallenge,
                objStore.getServerPublicKey(),
                objStore.getEventMaxPaymentCent(),
                Instant.now(),
                objStore.getRevocations()
        );
        objStore.attachPendingPosOrder(objReceipt);
        // The network-state fields are added after the signature is computed, so the signature
        // covers the receipt as it stood before they were added.
        signTerminalReceipt(objReceipt);
        markTerminalReceiptNetworkState(objReceipt);
        // A fresh random candidate is passed on every call, and ensureReceiptQueueBatchID decides
        // whether it is used for the queue batch.
        objStore.ensureReceiptQueueBatchID(randomID("batch-android-nfc"));
        objStore.appendQueuedReceipt(objReceipt);
        objStore.clearPendingPosOrder();
        // The guest ack stays open until the last ack chunk has been read in
        // readTerminalReceiptAck, and onDeactivated logs it as waiting until then.
        objStore.setGuestAckOpen(true);

        final JSONObject objAckPackage = new JSONObject();
        objAckPackage.put("intTransportVersion", 1);
        objAckPackage.put("strTransport", "customer-reader-terminal-hce");
        objAckPackage.put("strTerminalQueueBatchID", objStore.getReceiptQueueBatchID());
        objAckPackage.put("objReceipt", objReceipt);
        // The ack is persisted and the challenge package is cleared, so the next SELECT prepares
        // only the ack for the reader.
        objStore.setTerminalReceiptAckPackage(objAckPackage);
        objStore.setTerminalChallengePackage(null);
        return objAckPackage;
    }

    /**
     * Only the single stored ack package is consulted, and an empty or null payment ID never
     * matches.
     */
    private JSONObject existingAckForReceipt(DeviceStore objStore, String strPaymentID) throws Exception {
        if (strPaymentID == null || strPaymentID.isEmpty()) {
            return null;
        }
        final String strAckPackageJSON = objStore.getTerminalReceiptAckPackageJSON();
        if (strAckPackageJSON.isEmpty()) {
            return null;
        }
        final JSONObject objAckPackage = new JSONObject(strAckPackageJSON);
        final JSONObject objReceipt = objAckPackage.optJSONObject("objReceipt");
        if (objReceipt != null && strPaymentID.equals(objReceipt.optString("strPaymentID", ""))) {
            return objAckPackage;
        }
        return null;
    }

    /**
     * With no active network, or one without the internet capability, the receipt gets
     * bolTerminalAcceptedOffline = true and strTerminalNetworkState = "offline".
     */
    private void markTerminalReceiptNetworkState(JSONObject objReceipt) throws Exception {
        final boolean bolOnline = isNetworkOnline(this);
        objReceipt.put("bolTerminalAcceptedOffline", !bolOnline);
        objReceipt.put("strTerminalNetworkState", bolOnline ? "online" : "offline");
    }

    /**
     * Checks only that the active network declares NET_CAPABILITY_INTERNET, not that it is
     * validated. A missing service, network or capabilities object counts as offline.
     */
    static boolean isNetworkOnline(Context objContext) {
        final ConnectivityManager objConnectivity = (ConnectivityManager) objContext.getSystemService(CONNECTIVITY_SERVICE);
        if (objConnectivity == null) {
            return false;
        }
        final Network objNetwork = objConnectivity.getActiveNetwork();
        if (objNetwork == null) {
            return false;
        }
        final NetworkCapabilities objCapabilities = objConnectivity.getNetworkCapabilities(objNetwork);
        return objCapabilities != null
                && objCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Signs the canonical JSON of the terminal receipt payload with the terminal key from the
     * Android key alias and stores the P1363-form signature on the receipt.
     */
    private void signTerminalReceipt(JSONObject objReceipt) throws Exception {
        final PrivateKey objTerminalKey = P256Keys.loadAndroidPrivateKey(DeviceStore.STR_TERMINAL_KEY_ALIAS);
        objReceipt.put("strTerminalSignature", P256Keys.signP1363(
                objTerminalKey,
                CanonicalJson.stringify(ProtocolPayloads.terminalReceiptPayload(objReceipt))
        ));
    }

    /**
     * Customer side of a payment. It refuses while an earlier receipt is unacknowledged, checks
     * the certificate and the challenge, enforces the local reserve, builds and signs the receipt,
     * and persists it as pending with the cursor advanced before returning the payload.
     */
    JSONObject createPaymentPayload(JSONObject objChallenge) throws Exception {
        final DeviceStore objStore = new DeviceStore(this);
        if (objStore.hasPendingCustomerReceipt()) {
            throw new IllegalStateException("pending terminal receipt ack is open");
        }
        final String strCertificateJSON = objStore.getWalletCertificateJSON();
        if (strCertificateJSON.isEmpty()) {
            throw new IllegalStateException("offline wallet certificate missing");
        }
        final JSONObject objCertificate = new JSONObject(strCertificateJSON);
        OfflineTerminalValidator.verifyWalletCertificate(
                objCertificate,
                objStore.getServerPublicKey(),
                Instant.now()
        );
        validateChallenge(objStore, objChallenge, objCertificate);

        final PrivateKey objCustomerKey = P256Keys.loadAndroidPrivateKey(DeviceStore.STR_CUSTOMER_KEY_ALIAS);
        // Example: counter 4, local spend 1500, challenge 500, reserve 2000 gives counter 5 and
        // spend 2000, which passes. A challenge of 600 gives 2100 and throws before anything is
        // stored.
        final int intCounter = objStore.getCounter() + 1;
        final int intLocalSpentCent = objStore.getLocalSpentCent() + objChallenge.getInt("intAmountCent");
        if (intLocalSpentCent > objStore.getReserveCent()) {
            throw new IllegalStateException("local offline reserve exceeded");
        }

        final JSONObject objReceipt = new JSONObject();
        objReceipt.put("intVersion", 1);
        objReceipt.put("strCanonicalization", "JCS-RFC8785");
        objReceipt.put("strSignatureAlg", "ES256");
        objReceipt.put("strTenantID", objChallenge.getString("strTenantID"));
        objReceipt.put("strEventID", objChallenge.getString("strEventID"));
        // A new random payment ID is drawn for each receipt, so the same challenge paid twice
        // yields two different IDs.
        objReceipt.put("strPaymentID", randomID("pay"));
        objReceipt.put("strOfflineWalletID", objCertificate.getString("strOfflineWalletID"));
        objReceipt.put("strCustomerID", objCertificate.getString("strCustomerID"));
        objReceipt.put("strDeviceID", objCertificate.getString("strDeviceID"));
        objReceipt.put("strTerminalID", objChallenge.getString("strTerminalID"));
        objReceipt.put("strTerminalGroupID", objChallenge.getString("strTerminalGroupID"));
        objReceipt.put("intAmountCent", objChallenge.getInt("intAmountCent"));
        objReceipt.put("strCurrency", objChallenge.getString("strCurrency"));
        objReceipt.put("intCustomerCounter", intCounter);
        // The previous receipt hash links each receipt to the last one recorded by
        // setReceiptCursor.
        objReceipt.put("strPreviousReceiptHash", objStore.getPreviousReceiptHash());
        objReceipt.put("strTerminalNonce", objChallenge.getString("strTerminalNonce"));
        objReceipt.put("timeStampPayment", timestampNow());
        objReceipt.put("strWalletCertificateHash", ProtocolHash.sha256Canonical(
                ProtocolPayloads.walletCertificatePayload(objCertificate)
        ));
        objReceipt.put("strCustomerPublicKey", objCertificate.getString("strDevicePublicKey"));
        objReceipt.put("strTerminalPublicKey", objChallenge.getString("strTerminalPublicKey"));
        // The customer signature is computed over the canonical customer payload and added
        // afterwards, so it is not part of its own input.
        final String strPayload = CanonicalJson.stringify(ProtocolPayloads.customerReceiptPayload(objReceipt));
        objReceipt.put("strCustomerSignature", P256Keys.signP1363(objCustomerKey, strPayload));

        objPendingReceipt = objReceipt;
        objStore.setPendingCustomerReceipt(objReceipt);
        // The cursor is advanced before any ack arrives, with a hash that covers the signed
        // receipt. acceptTerminalReceiptAck uses the advanced counter to avoid counting the amount
        // twice.
        objStore.setReceiptCursor(intCounter, ProtocolHash.sha256Canonical(objReceipt), intLocalSpentCent);

        final JSONObject objPaymentPayload = new JSONObject();
        objPaymentPayload.put("objWalletCertificate", objCertificate);
        objPaymentPayload.put("objReceipt", objReceipt);
        return objPaymentPayload;
    }

    /**
     * Accepts the terminal's countersigned receipt only if it matches the pending receipt and its
     * signature verifies. It then stores it, re-anchors the cursor on it and clears the pending
     * state.
     */
    void acceptTerminalReceiptAck(DeviceStore objStore, JSONObject objReceipt) throws Exception {
        JSONObject objExpectedReceipt = objPendingReceipt;
        if (objExpectedReceipt == null && objStore.hasPendingCustomerReceipt()) {
            objExpectedReceipt = new JSONObject(objStore.getPendingCustomerReceiptJSON());
        }
        if (objExpectedReceipt == null) {
            throw new IllegalStateException("terminal receipt ack has no pending customer receipt");
        }
        if (!objReceipt.has("strTerminalSignature")) {
            throw new IllegalStateException("terminal receipt ack is missing terminal signature");
        }
        final String strExpectedTerminalPublicKey = objStore.getTerminalPublicKey();
        // The key is pinned only when a terminal key is configured. Otherwise the key carried in
        // the ack itself is used for verification.
        if (!strExpectedTerminalPublicKey.isEmpty()
                && !strExpectedTerminalPublicKey.equals(objReceipt.getString("strTerminalPublicKey"))) {
            throw new IllegalStateException("terminal receipt ack key does not match configured terminal key");
        }

        // Both receipts are reduced to their canonical terminal payloads, so the ack may differ
        // from the pending receipt only in fields outside that payload.
        final String strPendingPayload = CanonicalJson.stringify(
                ProtocolPayloads.terminalReceiptPayload(objExpectedReceipt)
        );
        final String strAckPayload = CanonicalJson.stringify(
                ProtocolPayloads.terminalReceiptPayload(objReceipt)
        );
        if (!strPendingPayload.equals(strAckPayload)) {
            throw new IllegalStateException("terminal receipt ack does not match pending customer receipt");
        }
        final boolean bolSignatureValid = P256Keys.verifyP1363(
                P256Keys.importUncompressedPublicKey(objReceipt.getString("strTerminalPublicKey")),
                strAckPayload,
                objReceipt.getString("strTerminalSignature")
        );
        if (!bolSignatureValid) {
            throw new IllegalStateException("terminal receipt ack signature invalid");
        }
        // Example: after createPaymentPayload the counter is 5 and the spend 2000. An ack with
        // counter 5 gives 5 < 5 false, so the spend stays 2000. The amount is added only when the
        // stored counter is behind the receipt.
        int intLocalSpentCent = objStore.getLocalSpentCent();
        if (objStore.getCounter() < objExpectedReceipt.getInt("intCustomerCounter")) {
            intLocalSpentCent += objReceipt.getInt("intAmountCent");
        }
        if (intLocalSpentCent > objStore.getReserveCent()) {
            throw new IllegalStateException("terminal receipt ack exceeds local offline reserve");
        }

        objStore.upsertCustomerReceipt(objReceipt);
        // The hash stored at creation is replaced by the hash of the acknowledged receipt,
        // terminal signature included.
        objStore.setReceiptCursor(
                objReceipt.getInt("intCustomerCounter"),
                ProtocolHash.sha256Canonical(objReceipt),
                intLocalSpentCent
        );
        objStore.clearPendingCustomerReceipt();
        objPendingReceipt = null;
    }

    /**
     * The checks run in order and the first failure throws. Key pinning and the signature come
     * before any field comparison, so the certificate is compared only with a signed challenge.
     */
    void validateChallenge(
            DeviceStore objStore,
            JSONObject objChallenge,
            JSONObject objCertificate
    ) throws Exception {
        // Zero and negative amounts are rejected before any key work.
        if (objChallenge.getInt("intAmountCent") <= 0) {
            throw new IllegalStateException("terminal challenge amount must be positive");
        }
        final String strExpectedTerminalPublicKey = objStore.getTerminalPublicKey();
        if (!strExpectedTerminalPublicKey.isEmpty()
                && !strExpectedTerminalPublicKey.equals(objChallenge.getString("strTerminalPublicKey"))) {
            throw new IllegalStateException("terminal challenge key does not match configured terminal key");
        }
        final PublicKey objTerminalPublicKey = P256Keys.importUncompressedPublicKey(
                objChallenge.getString("strTerminalPublicKey")
        );
        final boolean bolSignatureValid = P256Keys.verifyP1363(
                objTerminalPublicKey,
                CanonicalJson.stringify(ProtocolPayloads.terminalChallengePayload(objChallenge)),
                objChallenge.getString("strTerminalSignature")
        );
        if (!bolSignatureValid) {
            throw new IllegalStateException("terminal challenge signature invalid");
        }
        if (!objCertificate.getString("strTenantID").equals(objChallenge.getString("strTenantID"))
                || !objCertificate.getString("strEventID").equals(objChallenge.getString("strEventID"))) {
            throw new IllegalStateException("terminal challenge tenant/event mismatch");
        }
        // The limit includes its bound: with intMaxPaymentCent 1000, a challenge for 1000 passes
        // and one for 1001 throws.
        if (objChallenge.getInt("intAmountCent") > objCertificate.getInt("intMaxPaymentCent")) {
            throw new IllegalStateException("terminal challenge amount exceeds wallet max payment");
        }
        // Linear search for the challenge's group. An empty allowlist rejects every terminal
        // group.
        boolean bolAllowedGroup = false;
        for (int intIndex = 0; intIndex < objCertificate.getJSONArray("arrAllowedTerminalGroupID").length(); intIndex++) {
            if (objCertificate.getJSONArray("arrAllowedTerminalGroupID")
                    .getString(intIndex)
                    .equals(objChallenge.getString("strTerminalGroupID"))) {
                bolAllowedGroup = true;
                break;
            }
        }
        if (!bolAllowedGroup) {
            throw new IllegalStateException("terminal group is not allowed by wallet certificate");
        }
    }

    /**
     * Returns the prefix, an underscore and 16 fresh SecureRandom bytes in Base64Url, for example
     * "pay_" followed by the encoded bytes.
     */
    private static String randomID(String strPrefix) {
        final byte[] binRandom = new byte[16];
        new SecureRandom().nextBytes(binRandom);
        return strPrefix + "_" + Base64Url.encode(binRandom);
    }

    /**
     * Storing the diagnostic may fail. The message is still written to the log, and the exception
     * is swallowed so that logging never changes an APDU response.
     */
    private void recordHceDiagnostic(String strDiagnostic) {
        try {
            new DeviceStore(this).setHceDiagnostic(timestampNow() + " " + strDiagnostic);
            Log.i(STR_HCE_LOG_TAG, strDiagnostic);
        } catch (Exception ignored) {
            Log.i(STR_HCE_LOG_TAG, strDiagnostic);
        }
    }

    private void recordTerminalHceDiagnostic(String strDiagnostic) {
        try {
            new DeviceStore(this).setTerminalHceDiagnostic(timestampNow() + " " + strDiagnostic);
            Log.i(STR_HCE_LOG_TAG, strDiagnostic);
        } catch (Exception ignored) {
            Log.i(STR_HCE_LOG_TAG, strDiagnostic);
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a
     * diagnostic line always names the error.
     */
    private static String diagnosticMessage(Exception errAny) {
        final String strMessage = errAny.getMessage();
        return strMessage == null || strMessage.trim().isEmpty()
                ? errAny.getClass().getSimpleName()
                : strMessage.trim();
    }

    /**
     * A new formatter is created on each call because SimpleDateFormat is not thread-safe. It
     * writes UTC time to whole seconds with a literal Z.
     */
    private static String timestampNow() {
        final SimpleDateFormat objFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        objFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return objFormat.format(new Date());
    }
}
