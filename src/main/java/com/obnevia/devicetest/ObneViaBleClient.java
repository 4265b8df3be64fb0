/*
 * Runs a BLE session with a terminal in two calls that share one GATT connection:
 * fetchChallengePackage scans, waits for the proximity policy to report READY, connects, requests
 * an MTU, discovers the service, enables challenge notifications and reads the challenge until its
 * frames decode. submitCustomerReceiptPackage then needs that open connection and the receipt
 * characteristic found by the first call. It encodes the package into frames, enables ack
 * notifications, writes the frames one at a time, and polls the ack characteristic until the ack
 * decodes. Almost all state changes run in runnables posted to objMainHandler. One timeout
 * runnable is shared by both phases. Failures close the connection, except ack-only failures,
 * which leave it open.
 */
package com.obnevia.devicetest;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.obnevia.wallet.ObneViaBinaryCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Two-phase BLE exchange with a terminal. The first phase scans, connects and reads a challenge
 * package. The second phase writes a receipt package and collects an ack. Public methods and
 * GATT callbacks post their work onto objMainHandler. Progress runs from 0.05 to 0.76 for the
 * challenge and from 0.82 to 1.0 for the ack.
 */
final class ObneViaBleClient {
    /**
     * Each phase keeps its own Callback instance. The field is nulled before onSuccess or onError
     * is called, so one instance gets at most one of them.
     */
    interface Callback {
        void onProgress(double fltProgress, String strMessage);
        void onSuccess(JSONObject objPackage);
        void onError(Exception errAny);
    }

    /**
     * The service UUID both filters the scan and selects the GATT service; the three
     * characteristic UUIDs are looked up inside that service.
     */
    private static final UUID OBJ_SERVICE_UUID = UUID.fromString(TerminalBleSessionPolicy.STR_SERVICE_UUID);
    private static final UUID OBJ_RECEIPT_UUID = UUID.fromString(TerminalBleSessionPolicy.STR_RECEIPT_WRITE_CHARACTERISTIC_UUID);
    private static final UUID OBJ_ACK_UUID = UUID.fromString(TerminalBleSessionPolicy.STR_ACK_CHARACTERISTIC_UUID);
    private static final UUID OBJ_CHALLENGE_UUID = UUID.fromString(TerminalBleSessionPolicy.STR_CHALLENGE_CHARACTERISTIC_UUID);
    /**
     * This descriptor is looked up on the challenge and ack characteristics and written with
     * ENABLE_NOTIFICATION_VALUE to turn notifications on.
     */
    private static final UUID OBJ_CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Requested after connecting. The granted MTU is not read back, and receipt frame size is set
     * by maxWriteBytes instead.
     */
    private static final int INT_REQUESTED_MTU_BYTES = 247;

    private final Context objContext;
    /**
     * Handler that serializes state changes: public calls, GATT events and payloads are posted
     * here before they touch any field.
     */
    private final Handler objMainHandler;

    /**
     * Current connection. Runnables posted from GATT callbacks compare their own gatt with this
     * field to drop events of a connection that was already closed and replaced.
     */
    private BluetoothGatt objGatt;
    private BluetoothLeScanner objScanner;
    /**
     * Replaced on every fetch with that call's thresholds; the default instance is only used
     * before the first fetch.
     */
    private BleProximityPolicy objScanProximityPolicy = new BleProximityPolicy();
    private BluetoothGattCharacteristic objChallengeCharacteristic;
    private BluetoothGattCharacteristic objReceiptCharacteristic;
    private BluetoothGattCharacteristic objAckCharacteristic;

    private PaymentRendezvousUrl.Request objRequest;
    private Callback objChallengeCallback;
    private Callback objAckCallback;
    private Runnable objTimeoutRunnable;
    /**
     * Raw frames in arrival order, duplicates included; the whole list is decoded again on every
     * new frame.
     */
    private final List<byte[]> arrChallengeFrames = new ArrayList<byte[]>();
    private final List<byte[]> arrAckFrames = new ArrayList<byte[]>();
    /**
     * Reassigned, not cleared, on each submit and cancel, so writes scheduled before that point
     * index a list that is no longer in use.
     */
    private List<byte[]> arrReceiptFrames = new ArrayList<byte[]>();
    /**
     * Set once a scan result reaches READY, so later scan results cannot start a second
     * connection.
     */
    private boolean bolConnecting;
    private boolean bolChallengeComplete;
    private boolean bolAckComplete;
    /**
     * Three paths can start service discovery: an MTU callback, a failed MTU request, and a 1200
     * ms fallback. This flag lets only the first of them run, once per fetch.
     */
    private boolean bolMtuHandled;
    /**
     * True while the receipt write waits for the ack descriptor write; the descriptor callback and
     * the 900 ms fallback both clear it, so writing starts only once.
     */
    private boolean bolWriteAfterAckNotify;
    private boolean bolWritingReceipt;
    /**
     * Keeps at most one ack poll pending on the handler.
     */
    private boolean bolAckReadScheduled;
    private int intReceiptWriteIndex;
    /**
     * Number of values shorter than a frame header seen per phase; the fifth one fails that phase.
     */
    private int intChallengeShortFrameCount;
    private int intAckShortFrameCount;

    ObneViaBleClient(Context objContext, Handler objMainHandler) {
        this.objContext = objContext.getApplicationContext();
        this.objMainHandler = objMainHandler;
    }

    /**
     * Starts the challenge phase. The result comes back through objCallback on the handler thread:
     * onSuccess with the decoded challenge package, or onError. The connection stays open
     * afterwards for the receipt submit.
     */
    void fetchChallengePackage(final PaymentRendezvousUrl.Request objRequest, final int intReadyThresholdDBm, final int intReadyStableMillis, final Callback objCallback) {
        objMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Callbacks are nulled before the old connection is closed, so a replaced request
                // gets no onError, and the closed gatt no longer matches objGatt, so its late
                // events are dropped.
                cancelOutstandingOnly();
                cleanupConnection();
                ObneViaBleClient.this.objRequest = objRequest;
                objChallengeCallback = objCallback;
                arrChallengeFrames.clear();
                bolConnecting = false;
                bolChallengeComplete = false;
                bolMtuHandled = false;
                intChallengeShortFrameCount = 0;
                intAckShortFrameCount = 0;
                // Far threshold example: a ready threshold of -60 dBm gives -74, unless
                // INT_DEFAULT_FAR_RSSI_DBM is lower, in which case that default is used.
                objScanProximityPolicy = new BleProximityPolicy(intReadyThresholdDBm, intReadyStableMillis,
                        Math.min(BleProximityPolicy.INT_DEFAULT_FAR_RSSI_DBM, intReadyThresholdDBm - 14), 6);
                reportChallenge(0.05d, "BLE wird gestartet.");
                // One 18 s limit covers scanning, connecting and reading the challenge; it is
                // cancelled only when the challenge decodes, and on expiry failAll closes
                // everything.
                startTimeout(18000L, "BLE Terminal wurde nicht gefunden.");
                startScan();
            }
        });
    }

    /**
     * Second phase. It requires the connection and characteristics from a completed fetch;
     * otherwise failAck reports "not connected" at once. The two proximity parameters and the
     * bolRequireSubmitProximity flag are not used in this body.
     */
    void submitCustomerReceiptPackage(final JSONObject objPackage, final int intReadyThresholdDBm, final int intReadyStableMillis, final boolean bolRequireSubmitProximity, final Callback objCallback) {
        objMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (objGatt == null || objReceiptCharacteristic == null) {
                        throw new IllegalStateException("BLE Terminal ist nicht verbunden.");
                    }
                    objAckCallback = objCallback;
                    arrAckFrames.clear();
                    bolAckComplete = false;
                    intAckShortFrameCount = 0;
                    bolWritingReceipt = false;
                    intReceiptWriteIndex = 0;
                    // Frame size is clamped to 96..160 bytes; with maxWriteBytes returning 160,
                    // min(160, 160) = 160 and max(96, 160) = 160, so each frame is 160 bytes at
                    // most. The package goes through the binary codec and is tagged as PMB1.
                    arrReceiptFrames = ObneViaBleFrameCodec.encode(
                            ObneViaBinaryCodec.encodeObject(objPackage),
                            Math.max(96, Math.min(160, maxWriteBytes())),
                            ObneViaBleFrameCodec.STR_ENCODING_PMB1);
                    // Replaces any earlier timeout; 24 s covers notify setup, every frame write
                    // and the wait for the ack.
                    startTimeout(24000L, "BLE Terminal hat nicht bestätigt.");
                    reportAck(0.82d, "Zahlung wird per BLE gesendet.");
                    // Any exception from the codecs or the missing connection ends up in failAck,
                    // which leaves the GATT connection open.
                    prepareAckNotificationsThenWrite();
                } catch (Exception errAny) {
                    failAck(errAny);
                }
            }
        });
    }

    /**
     * Drops both callbacks without calling onError and then closes the scanner and connection.
     */
    void cancel() {
        objMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelOutstandingOnly();
                cleanupConnection();
            }
        });
    }

    /**
     * Runs on the handler thread from fetchChallengePackage. A disabled or missing adapter or
     * scanner fails the challenge at once; the pending timeout is cancelled there too.
     */
    @SuppressLint("MissingPermission")
    private void startScan() {
        BluetoothManager objBluetoothManager = (BluetoothManager) objContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter objAdapter = objBluetoothManager == null ? null : objBluetoothManager.getAdapter();
        if (objAdapter == null || !objAdapter.isEnabled()) {
            failChallenge(new IllegalStateException("Bluetooth ist ausgeschaltet. Bitte Bluetooth aktivieren und erneut prüfen."));
            return;
        }
        objScanner = objAdapter.getBluetoothLeScanner();
        if (objScanner == null) {
            failChallenge(new IllegalStateException("BLE Scan wird auf diesem Gerät nicht unterstützt."));
            return;
        }
        // Only advertisements carrying the terminal service UUID are delivered, in low-latency
        // mode.
        ScanFilter objFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(OBJ_SERVICE_UUID)).build();
        ScanSettings objSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        reportChallenge(0.08d, "Terminal wird per BLE gesucht.");
        objScanner.startScan(Collections.singletonList(objFilter), objSettings, objScanCallback);
    }

    /**
     * Single and batched results go through the same handler, and a scan failure fails only the
     * challenge phase, which also closes any connection.
     */
    private final ScanCallback objScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int intCallbackType, ScanResult objResult) {
            handleScanResult(objResult);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> arrResults) {
            for (ScanResult objResult : arrResults) handleScanResult(objResult);
        }

        @Override
        public void onScanFailed(int intErrorCode) {
            failChallenge(new IllegalStateException("BLE Scan fehlgeschlagen: " + intErrorCode));
        }
    };

    /**
     * Feeds each RSSI sample into the proximity policy and reports its state as progress. The scan
     * is stopped and a connection opened on the first READY result only.
     */
    private void handleScanResult(ScanResult objResult) {
        // Results after the challenge callback is gone, or after a connection was started, are
        // ignored, so late batch results cannot reconnect.
        if (objResult == null || objResult.getDevice() == null || objChallengeCallback == null || bolConnecting) return;
        BleProximityPolicy.State objState = objScanProximityPolicy.recordRssi(objResult.getRssi(), System.currentTimeMillis());
        if (objState == BleProximityPolicy.State.READY) {
            reportChallenge(0.48d, "Terminal nah genug. Verbindung startet.");
        } else if (objState == BleProximityPolicy.State.NEAR) {
            // NEAR maps the policy's progress onto 0.22 plus a share of 0.22; a policy progress of
            // 0.5 gives 0.22 + 0.11 = 0.33.
            reportChallenge(0.22d + objScanProximityPolicy.progress() * 0.22d, "Terminal gefunden. Noch näher halten.");
        } else {
            reportChallenge(0.14d, "Terminal gefunden. Bitte näher halten.");
        }
        if (objState != BleProximityPolicy.State.READY) return;
        // Set before stopScan so batch results still being delivered cannot connect twice.
        bolConnecting = true;
        if (objScanner != null) {
            objScanner.stopScan(objScanCallback);
            objScanner = null;
        }
        BluetoothDevice objDevice = objResult.getDevice();
        // autoConnect is false and LE transport is forced; the returned gatt becomes the current
        // connection that later events are matched against.
        objGatt = objDevice.connectGatt(objContext, false, objGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private final BluetoothGattCallback objGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt objGatt, final int intStatus, int intNewState) {
            // Any non-success status fails both phases, whatever the new state. Events of a
            // connection already closed, such as one a new fetch replaced, are dropped.
            if (intStatus != BluetoothGatt.GATT_SUCCESS) {
                objMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (objGatt != ObneViaBleClient.this.objGatt) return;
                        failAll(new IllegalStateException("BLE Verbindung fehlgeschlagen: " + intStatus));
                    }
                });
                return;
            }
            if (intNewState == BluetoothProfile.STATE_CONNECTED) {
                objMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportChallenge(0.55d, "BLE verbunden. Datenkanal wird vorbereitet.");
                        // If requestMtu cannot start, discovery starts now. Otherwise onMtuChanged
                        // normally starts it, and the 1200 ms fallback covers a missing MTU
                        // callback; bolMtuHandled lets only the first one run.
                        if (ObneViaBleClient.this.objGatt != null
                                && !ObneViaBleClient.this.objGatt.requestMtu(INT_REQUESTED_MTU_BYTES)) {
                            discoverServicesAfterMtu();
                        } else if (ObneViaBleClient.this.objGatt != null) {
                            objMainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    discoverServicesAfterMtu();
                                }
                            }, 1200L);
                        }
                    }
                });
            } else if (intNewState == BluetoothProfile.STATE_DISCONNECTED) {
                objMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (objGatt != ObneViaBleClient.this.objGatt) return;
                        // A disconnect with no pending callback, such as between the challenge and
                        // the receipt, reports nothing but still closes the connection.
                        if (objChallengeCallback != null || objAckCallback != null) {
                            failAll(new IllegalStateException("BLE Verbindung wurde getrennt."));
                        } else {
                            cleanupConnection();
                        }
                    }
                });
            }
        }

        // The granted MTU and status are not checked; any MTU callback just moves on to service
        // discovery.
        @Override
        public void onMtuChanged(BluetoothGatt objGatt, int intMtu, int intStatus) {
            objMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    discoverServicesAfterMtu();
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt objGatt, final int intStatus) {
            objMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each failure here goes through failAll, which closes the connection, so the
                    // caller must fetch again.
                    if (intStatus != BluetoothGatt.GATT_SUCCESS) {
                        failAll(new IllegalStateException("BLE Services konnten nicht gelesen werden: " + intStatus));
                        return;
                    }
                    BluetoothGattService objService = objGatt.getService(OBJ_SERVICE_UUID);
                    if (objService == null) {
                        failAll(new IllegalStateException("obneVia BLE Service nicht gefunden."));
                        return;
                    }
                    // All three characteristics must exist before the challenge starts, so a
                    // submit never has to handle a missing receipt or ack characteristic.
                    objChallengeCharacteristic = objService.getCharacteristic(OBJ_CHALLENGE_UUID);
                    objReceiptCharacteristic = objService.getCharacteristic(OBJ_RECEIPT_UUID);
                    objAckCharacteristic = objService.getCharacteristic(OBJ_ACK_UUID);
                    if (objChallengeCharacteristic == null || objReceiptCharacteristic == null || objAckCharacteristic == null) {
                        failAll(new IllegalStateException("obneVia BLE Merkmale fehlen."));
                        return;
                    }
                    // Challenge notifications are enabled first; the challenge read starts only
                    // after the descriptor write succeeds.
                    enableNotifications(objChallengeCharacteristic, "challenge");
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt objGatt, final BluetoothGattDescriptor objDescriptor, final int intStatus) {
            objMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (intStatus != BluetoothGatt.GATT_SUCCESS) {
                        failAll(new IllegalStateException("BLE Notify konnte nicht aktiviert werden: " + intStatus));
                        return;
                    }
                    BluetoothGattCharacteristic objCharacteristic = objDescriptor.getCharacteristic();
                    // A descriptor with no characteristic has no next step, and the status is
                    // already known to be success.
                    if (objCharacteristic == null) return;
                    if (OBJ_CHALLENGE_UUID.equals(objCharacteristic.getUuid())) {
                        reportChallenge(0.64d, "Terminaldaten werden übertragen.");
                        readCharacteristic(objChallengeCharacteristic);
                    } else if (OBJ_ACK_UUID.equals(objCharacteristic.getUuid()) && bolWriteAfterAckNotify) {
                        bolWriteAfterAckNotify = false;
                        writeReceiptFrames(0);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt objGatt, BluetoothGattCharacteristic objCharacteristic, final int intStatus) {
            if (objCharacteristic != null && OBJ_RECEIPT_UUID.equals(objCharacteristic.getUuid())) {
                objMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Callbacks that arrive after the ack phase ended or before writing
                        // started are dropped.
                        if (objAckCallback == null || !bolWritingReceipt) return;
                        if (intStatus != BluetoothGatt.GATT_SUCCESS) {
                            failAck(new IllegalStateException("BLE Receipt Write wurde abgelehnt: " + intStatus));
                            return;
                        }
                        // intReceiptWriteIndex holds the frame whose write just completed; for
                        // example, after frame 2 of 5 succeeds, frame 3 is written, and past the
                        // last frame writeReceiptFrames switches to waiting for the ack.
                        writeReceiptFrames(intReceiptWriteIndex + 1);
                    }
                });
            }
        }

        // There are two read overloads: from API 33 the value arrives as a parameter, and older
        // versions deliver it through getValue, taken before the payload moves to the main thread.
        // Failed reads are dropped without a re-read.
        @Override
        public void onCharacteristicRead(BluetoothGatt objGatt, BluetoothGattCharacteristic objCharacteristic, int intStatus) {
            if (intStatus != BluetoothGatt.GATT_SUCCESS) return;
            postCharacteristicPayload(objCharacteristic, objCharacteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt objGatt, BluetoothGattCharacteristic objCharacteristic, byte[] binValue, int intStatus) {
            if (intStatus != BluetoothGatt.GATT_SUCCESS) return;
            postCharacteristicPayload(objCharacteristic, binValue);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt objGatt, BluetoothGattCharacteristic objCharacteristic) {
            postCharacteristicPayload(objCharacteristic, objCharacteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt objGatt, BluetoothGattCharacteristic objCharacteristic, byte[] binValue) {
            postCharacteristicPayload(objCharacteristic, binValue);
        }
    };

    /**
     * GATT callbacks arrive on a binder thread; the payload is handled on objMainHandler, where
     * all other state of the exchange changes.
     */
    private void postCharacteristicPayload(final BluetoothGattCharacteristic objCharacteristic, final byte[] binValue) {
        objMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCharacteristicPayload(objCharacteristic, binValue);
            }
        });
    }

    /**
     * Starts service discovery at most once per fetch, whichever MTU path gets here first.
     */
    private void discoverServicesAfterMtu() {
        if (bolMtuHandled || objGatt == null) return;
        bolMtuHandled = true;
        reportChallenge(0.58d, "BLE Datenkanal bereit. Terminaldaten werden gelesen.");
        objGatt.discoverServices();
    }

    /**
     * Dispatches a value by characteristic UUID. Empty or null values do not count as frames; they
     * only start ack polling, which does nothing unless an ack is pending.
     */
    private void handleCharacteristicPayload(BluetoothGattCharacteristic objCharacteristic, byte[] binValue) {
        if (objCharacteristic == null || binValue == null || binValue.length == 0) {
            scheduleAckReadIfNeeded();
            return;
        }
        UUID objUUID = objCharacteristic.getUuid();
        try {
            if (OBJ_CHALLENGE_UUID.equals(objUUID)) {
                // Values shorter than a header trigger a re-read instead of being collected.
                if (isShortTransportFragment(binValue, true)) return;
                collectChallengeFrame(binValue);
            } else if (OBJ_ACK_UUID.equals(objUUID)) {
                if (isShortTransportFragment(binValue, false)) return;
                collectAckFrame(binValue);
            }
        } catch (Exception errAny) {
            failAll(errAny);
        }
    }

    /**
     * Returns true when the value was too short to be a frame and a re-read was issued; counters
     * are reset per fetch, and the ack counter also per submit.
     */
    private boolean isShortTransportFragment(byte[] binValue, boolean bolChallenge) throws Exception {
        if (binValue.length >= ObneViaBleFrameCodec.INT_HEADER_BYTES) return false;
        // Values shorter than a frame header are re-read a bounded number of times before
        // failing.
        if (bolChallenge) {
            intChallengeShortFrameCount += 1;
            reportChallenge(0.66d, "BLE Datenkanal wird synchronisiert.");
            // The counter is checked after incrementing, so four short values are re-read and the
            // fifth throws.
            if (intChallengeShortFrameCount > 4) {
                throw new IllegalStateException("BLE Terminal sendet zu kleine Frames. Bitte Terminal neu starten und erneut scannen.");
            }
            readCharacteristic(objChallengeCharacteristic);
        } else {
            intAckShortFrameCount += 1;
            reportAck(0.91d, "BLE Bestätigung wird synchronisiert.");
            if (intAckShortFrameCount > 4) {
                throw new IllegalStateException("BLE Terminal-Bestätigung ist unvollständig. Bitte Zahlung neu versuchen.");
            }
            readCharacteristic(objAckCharacteristic);
        }
        return true;
    }

    /**
     * Adds the frame and tries to decode everything received so far; a failed decode means "not
     * yet complete" until every chunk index has been seen.
     */
    private void collectChallengeFrame(byte[] binFrame) throws Exception {
        if (bolChallengeComplete) return;
        // Parsing first means a malformed frame throws before it is stored.
        ObneViaBleFrameCodec.Frame objFrame = ObneViaBleFrameCodec.parse(binFrame);
        arrChallengeFrames.add(binFrame);
        try {
            byte[] binPayload = ObneViaBleFrameCodec.decode(arrChallengeFrames);
            // The encoding is taken from the frame that completed the set, not from the first
            // frame.
            String strEncoding = ObneViaBleFrameCodec.payloadEncoding(binFrame);
            JSONObject objPackage = decodeObject(binPayload, strEncoding);
            bolChallengeComplete = true;
            cancelTimeout();
            reportChallenge(0.76d, "Terminal verifiziert.");
            Callback objCallback = objChallengeCallback;
            objChallengeCallback = null;
            if (objCallback != null) objCallback.onSuccess(objPackage);
        } catch (Exception errIncomplete) {
            // If the decode fails while unique chunks are still missing, it only reports progress;
            // for example, with 3 chunks, after index 0 arrives it shows "1/3". Once 3 distinct
            // indexes are present, the decode error is thrown.
            if (uniqueFrameCount(arrChallengeFrames) >= objFrame.intChunkCount) throw errIncomplete;
            reportChallenge(0.68d, "Terminaldaten werden empfangen " + (objFrame.intChunkIndex + 1) + "/" + objFrame.intChunkCount + ".");
        }
    }

    /**
     * Same completion rule as the challenge, but success also closes the connection, so the later
     * disconnect event finds objGatt null and is dropped.
     */
    private void collectAckFrame(byte[] binFrame) throws Exception {
        if (bolAckComplete) return;
        ObneViaBleFrameCodec.Frame objFrame = ObneViaBleFrameCodec.parse(binFrame);
        arrAckFrames.add(binFrame);
        try {
            byte[] binPayload = ObneViaBleFrameCodec.decode(arrAckFrames);
            String strEncoding = ObneViaBleFrameCodec.payloadEncoding(binFrame);
            JSONObject objPackage = decodeObject(binPayload, strEncoding);
            bolAckComplete = true;
            cancelTimeout();
            reportAck(1.0d, "Zahlung bestätigt.");
            Callback objCallback = objAckCallback;
            objAckCallback = null;
            if (objCallback != null) objCallback.onSuccess(objPackage);
            cleanupConnection();
        } catch (Exception errIncomplete) {
            if (uniqueFrameCount(arrAckFrames) >= objFrame.intChunkCount) throw errIncomplete;
            reportAck(0.92d, "Terminal bestätigt die Zahlung " + (objFrame.intChunkIndex + 1) + "/" + objFrame.intChunkCount + ".");
        }
    }

    /**
     * Counts distinct chunk indexes, so duplicates from a notification plus a read count once. If
     * any frame cannot be parsed, or has an index of 65536 or more, the raw list size is returned
     * instead.
     */
    private int uniqueFrameCount(List<byte[]> arrFrames) {
        boolean[] arrSeen = new boolean[65536];
        int intCount = 0;
        for (byte[] binFrame : arrFrames) {
            try {
                ObneViaBleFrameCodec.Frame objFrame = ObneViaBleFrameCodec.parse(binFrame);
                if (!arrSeen[objFrame.intChunkIndex]) {
                    arrSeen[objFrame.intChunkIndex] = true;
                    intCount++;
                }
            } catch (Exception errAny) {
                return arrFrames.size();
            }
        }
        return intCount;
    }

    /**
     * A JSON encoding tag means UTF-8 JSON text; any other tag goes through the binary codec.
     */
    private JSONObject decodeObject(byte[] binPayload, String strEncoding) throws Exception {
        if (ObneViaBleFrameCodec.STR_ENCODING_JSON.equals(strEncoding)) {
            return new JSONObject(new String(binPayload, StandardCharsets.UTF_8));
        }
        return ObneViaBinaryCodec.decodeObject(binPayload);
    }

    @SuppressLint("MissingPermission")
    private void enableNotifications(BluetoothGattCharacteristic objCharacteristic, String strPurpose) {
        if (objGatt == null || objCharacteristic == null) {
            failAll(new IllegalStateException("BLE Terminal ist nicht verbunden."));
            return;
        }
        // The return value is not checked; local delivery is enabled even if the remote descriptor
        // write later fails.
        objGatt.setCharacteristicNotification(objCharacteristic, true);
        BluetoothGattDescriptor objDescriptor = objCharacteristic.getDescriptor(OBJ_CCCD_UUID);
        if (objDescriptor == null) {
            // Without a CCCD descriptor, read or write directly instead of waiting for notifications.
            if ("challenge".equals(strPurpose)) readCharacteristic(objCharacteristic);
            else writeReceiptFrames(0);
            return;
        }
        // A descriptor write that starts is completed in onDescriptorWrite, which picks the next
        // step by characteristic UUID.
        objDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean bolStarted = objGatt.writeDescriptor(objDescriptor);
        if (!bolStarted) {
            if ("challenge".equals(strPurpose)) readCharacteristic(objCharacteristic);
            else writeReceiptFrames(0);
        }
    }

    @SuppressLint("MissingPermission")
    private void readCharacteristic(BluetoothGattCharacteristic objCharacteristic) {
        // Silently does nothing without a connection; a challenge then ends only through the
        // timeout.
        if (objGatt == null || objCharacteristic == null) return;
        objGatt.readCharacteristic(objCharacteristic);
    }

    /**
     * Guards against a second call once writing began. The 900 ms fallback starts writing if the
     * ack descriptor callback never comes, and bolWritingReceipt makes it a no-op if writing
     * already started.
     */
    private void prepareAckNotificationsThenWrite() {
        if (bolWritingReceipt || objAckCallback == null) return;
        bolWriteAfterAckNotify = true;
        enableNotifications(objAckCharacteristic, "ack");
        objMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bolWriteAfterAckNotify && objAckCallback != null && !bolWritingReceipt) {
                    bolWriteAfterAckNotify = false;
                    writeReceiptFrames(0);
                }
            }
        }, 900L);
    }

    @SuppressLint("MissingPermission")
    private void writeReceiptFrames(int intIndex) {
        if (objGatt == null || objReceiptCharacteristic == null || objAckCallback == null) {
            failAck(new IllegalStateException("BLE Terminal ist nicht verbunden."));
            return;
        }
        // Set here so that write callbacks and the notify fallback know writing has begun;
        // cleanupConnection and cancel reset it.
        bolWritingReceipt = true;
        if (intIndex >= arrReceiptFrames.size()) {
            reportAck(0.90d, "Zahlung gesendet. Warte auf Terminal-Bestätigung.");
            scheduleAckReadIfNeeded();
            return;
        }
        final byte[] binFrame = arrReceiptFrames.get(intIndex);
        // Stored so onCharacteristicWrite knows which frame to continue after.
        intReceiptWriteIndex = intIndex;
        reportAck(BleReceiptWritePolicy.progressForFrame(intIndex, arrReceiptFrames.size()),
                "Zahlung wird übertragen (" + (intIndex + 1) + "/" + arrReceiptFrames.size() + ").");
        writeReceiptFrame(intIndex, binFrame, 0);
    }

    @SuppressLint("MissingPermission")
    private void writeReceiptFrame(final int intIndex, final byte[] binFrame, final int intRetryCount) {
        if (objGatt == null || objReceiptCharacteristic == null || objAckCallback == null) {
            failAck(new IllegalStateException("BLE Terminal ist nicht verbunden."));
            return;
        }
        boolean bolStarted;
        // From API 33 the value is passed directly and the call returns a status code; older
        // versions set the value and write type on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bolStarted = objGatt.writeCharacteristic(objReceiptCharacteristic, binFrame,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            objReceiptCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            objReceiptCharacteristic.setValue(binFrame);
            bolStarted = objGatt.writeCharacteristic(objReceiptCharacteristic);
        }
        if (bolStarted) return;
        if (!BleReceiptWritePolicy.canRetryWriteStart(intRetryCount)) {
            failAck(new IllegalStateException("BLE Receipt konnte nicht geschrieben werden. GATT ist beschäftigt."));
            return;
        }
        reportAck(BleReceiptWritePolicy.progressForFrame(intIndex, arrReceiptFrames.size()),
                "BLE Datenkanal ist beschäftigt. Erneuter Schreibversuch.");
        // The retry re-checks the connection, so a cancel or cleanup before the delay ends turns
        // it into failAck on a callback that is already null.
        objMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeReceiptFrame(intIndex, binFrame, intRetryCount + 1);
            }
        }, BleReceiptWritePolicy.retryDelayMillis(intRetryCount));
    }

    /**
     * Polls the ack characteristic every 900 ms until the ack decodes or the ack callback is gone;
     * the flag keeps one poll chain. Notifications can still complete the ack in between.
     */
    private void scheduleAckReadIfNeeded() {
        if (objAckCallback == null || objAckCharacteristic == null || bolAckComplete || bolAckReadScheduled) return;
        bolAckReadScheduled = true;
        objMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bolAckReadScheduled = false;
                if (objAckCallback == null || bolAckComplete) return;
                readCharacteristic(objAckCharacteristic);
                scheduleAckReadIfNeeded();
            }
        }, 900L);
    }

    private int maxWriteBytes() {
        // Fixed upper bound for a single receipt frame write.
        return 160;
    }

    /**
     * Only one timeout exists at a time; starting one cancels the previous, and on expiry failAll
     * ends both phases and closes the connection.
     */
    private void startTimeout(long intMillis, final String strMessage) {
        cancelTimeout();
        objTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                failAll(new IllegalStateException(strMessage));
            }
        };
        objMainHandler.postDelayed(objTimeoutRunnable, intMillis);
    }

    private void cancelTimeout() {
        if (objTimeoutRunnable != null) {
            objMainHandler.removeCallbacks(objTimeoutRunnable);
            objTimeoutRunnable = null;
        }
    }

    private void reportChallenge(double fltProgress, String strMessage) {
        Callback objCallback = objChallengeCallback;
        // Progress is clamped to 0..1 and dropped when that phase has no callback.
        if (objCallback != null) objCallback.onProgress(Math.max(0.0d, Math.min(1.0d, fltProgress)), strMessage);
    }

    private void reportAck(double fltProgress, String strMessage) {
        Callback objCallback = objAckCallback;
        if (objCallback != null) objCallback.onProgress(Math.max(0.0d, Math.min(1.0d, fltProgress)), strMessage);
    }

    /**
     * Unlike failAck, this also closes the scanner and connection.
     */
    private void failChallenge(Exception errAny) {
        cancelTimeout();
        Callback objCallback = objChallengeCallback;
        objChallengeCallback = null;
        if (objCallback != null) objCallback.onError(errAny);
        cleanupConnection();
    }

    /**
     * Leaves the connection, the challenge callback and the written frames as they are.
     */
    private void failAck(Exception errAny) {
        cancelTimeout();
        Callback objCallback = objAckCallback;
        objAckCallback = null;
        if (objCallback != null) objCallback.onError(errAny);
    }

    /**
     * Both fields are nulled before either onError runs, so each callback hears the error once
     * even if the failure path runs again.
     */
    private void failAll(Exception errAny) {
        cancelTimeout();
        Callback objChallenge = objChallengeCallback;
        Callback objAck = objAckCallback;
        objChallengeCallback = null;
        objAckCallback = null;
        if (objChallenge != null) objChallenge.onError(errAny);
        if (objAck != null) objAck.onError(errAny);
        cleanupConnection();
    }

    @SuppressLint("MissingPermission")
    private void cleanupConnection() {
        try {
            if (objScanner != null) objScanner.stopScan(objScanCallback);
        } catch (Exception ignored) {
        }
        try {
            if (objGatt != null) {
                objGatt.disconnect();
                objGatt.close();
            }
        } catch (Exception ignored) {
        }
        objScanner = null;
        objGatt = null;
        objChallengeCharacteristic = null;
        objReceiptCharacteristic = null;
        objAckCharacteristic = null;
        bolConnecting = false;
        bolWritingReceipt = false;
        intReceiptWriteIndex = 0;
        bolWriteAfterAckNotify = false;
        bolAckReadScheduled = false;
    }

    /**
     * Resets per-request state without touching the connection; callers follow it with
     * cleanupConnection when the connection must go too.
     */
    private void cancelOutstandingOnly() {
        cancelTimeout();
        objChallengeCallback = null;
        objAckCallback = null;
        arrChallengeFrames.clear();
        arrAckFrames.clear();
        arrReceiptFrames = new ArrayList<byte[]>();
        bolChallengeComplete = false;
        bolAckComplete = false;
        bolWritingReceipt = false;
        intReceiptWriteIndex = 0;
        bolWriteAfterAckNotify = false;
        bolAckReadScheduled = false;
    }
}
