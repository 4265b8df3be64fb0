/*
 * Splits a payload into self-describing BLE frames and reassembles them. encode cuts the payload
 * into chunks that fit a maximum frame size after a 62-byte header. Every header repeats the
 * encoding, chunk count, total length, the SHA-256 of the whole payload and a message id derived
 * from that hash. decode runs each frame through parse, requires all headers to agree, and places
 * chunks by index in any arrival order. It then checks the joined payload's length and hash.
 * sliceForGattRead and payloadEncoding read a value from an offset and report a frame's encoding.
 */
package com.obnevia.devicetest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ObneViaBleFrameCodec {
    /**
     * encodingCode maps "json" to 0x02 and every other name to 0x01, the code for pmb1.
     */
    static final String STR_ENCODING_PMB1 = "pmb1";
    static final String STR_ENCODING_JSON = "json";

    /**
     * The header is 4 magic + 1 version + 1 encoding + 2 index + 2 count + 4 total length + 32
     * hash + 16 message id bytes, which is 62.
     */
    static final int INT_HEADER_BYTES = 62;
    /**
     * This is 262144 bytes, enforced by encode on input and by parse on each header's total
     * length.
     */
    static final int INT_MAX_PAYLOAD_BYTES = 256 * 1024;

    private static final int INT_VERSION = 1;
    private static final int INT_HASH_BYTES = 32;
    private static final int INT_MESSAGE_ID_BYTES = 16;
    private static final byte[] BIN_MAGIC = new byte[]{'P', 'M', 'B', 'F'};

    private ObneViaBleFrameCodec() {
    }

    static List<byte[]> encode(
            byte[] binPayload,
            int intMaxFrameBytes,
            String strPayloadEncoding
    ) throws Exception {
        // A null payload is encoded as empty, which yields one header-only frame.
        byte[] binSafePayload = binPayload == null
                ? new byte[0]
                : binPayload;
        if (binSafePayload.length > INT_MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("BLE payload too large");
        }
        // The frame must leave room for at least one payload byte after the header.
        if (intMaxFrameBytes <= INT_HEADER_BYTES) {
            throw new IllegalArgumentException("BLE frame size too small");
        }

        int intChunkBytes = intMaxFrameBytes - INT_HEADER_BYTES;
        // Ceiling division. For example, a 1000-byte payload with 182-byte frames gives 120-byte
        // chunks and (1000+119)/120 = 9 frames, the last holding 40 bytes. The max(1, …) still
        // produces one frame for an empty payload.
        int intChunkCount = Math.max(
                1,
                (binSafePayload.length + intChunkBytes - 1) / intChunkBytes
        );
        // Index and count are written as unsigned 16-bit values, so more than 65535 chunks cannot
        // be represented.
        if (intChunkCount > 0xFFFF) {
            throw new IllegalArgumentException("BLE payload has too many chunks");
        }

        byte[] binHash = sha256(binSafePayload);
        // The message id is the first 16 bytes of the payload hash, so identical payloads always
        // get identical ids.
        byte[] binMessageID = Arrays.copyOf(binHash, INT_MESSAGE_ID_BYTES);
        // Null or unknown encoding names silently become pmb1.
        int intEncodingCode = encodingCode(strPayloadEncoding);
        List<byte[]> arrFrames = new ArrayList<>(intChunkCount);

        for (int intIndex = 0; intIndex < intChunkCount; intIndex++) {
            int intStart = intIndex * intChunkBytes;
            int intEnd = Math.min(binSafePayload.length, intStart + intChunkBytes);
            byte[] binChunk = Arrays.copyOfRange(binSafePayload, intStart, intEnd);
            // Header: magic, version, encoding, chunk index, chunk count, total length, payload hash, message ID
            ByteBuffer objBuffer = ByteBuffer.allocate(INT_HEADER_BYTES + binChunk.length)
                    .order(ByteOrder.BIG_ENDIAN);
            objBuffer.put(BIN_MAGIC);
            objBuffer.put((byte) INT_VERSION);
            objBuffer.put((byte) intEncodingCode);
            // The cast keeps the low 16 bits; parse reads the value back with & 0xFFFF, so indices
            // above 32767 survive the round trip.
            objBuffer.putShort((short) intIndex);
            objBuffer.putShort((short) intChunkCount);
            objBuffer.putInt(binSafePayload.length);
            objBuffer.put(binHash);
            objBuffer.put(binMessageID);
            objBuffer.put(binChunk);
            // The buffer was allocated at exactly header plus chunk size, so the backing array has
            // no trailing bytes.
            arrFrames.add(objBuffer.array());
        }
        return arrFrames;
    }

    static byte[] decode(List<byte[]> arrFrames) throws Exception {
        if (arrFrames == null || arrFrames.isEmpty()) {
            throw new IllegalArgumentException("BLE frames missing");
        }

        // The first frame fixes the expected header values and the size of the slot array; every
        // later frame must match them.
        Frame[] arrParsed = null;
        int intChunkCount = -1;
        int intTotalLength = -1;
        int intEncodingCode = -1;
        byte[] binHash = null;
        byte[] binMessageID = null;

        for (byte[] binFrame : arrFrames) {
            Frame objFrame = parse(binFrame);
            if (arrParsed == null) {
                intChunkCount = objFrame.intChunkCount;
                intTotalLength = objFrame.intTotalLength;
                intEncodingCode = objFrame.intEncodingCode;
                binHash = objFrame.binPayloadHash;
                binMessageID = objFrame.binMessageID;
                arrParsed = new Frame[intChunkCount];
            }
            if (objFrame.intChunkCount != intChunkCount
                    || objFrame.intTotalLength != intTotalLength
                    || objFrame.intEncodingCode != intEncodingCode
                    || !Arrays.equals(objFrame.binPayloadHash, binHash)
                    || !Arrays.equals(objFrame.binMessageID, binMessageID)) {
                throw new IllegalArgumentException("BLE frame headers do not match");
            }
            // An identical duplicate simply overwrites its slot, while a duplicate with different
            // bytes is rejected. parse guarantees index < count, so the slot lookup stays in
            // range.
            Frame objExisting = arrParsed[objFrame.intChunkIndex];
            if (objExisting != null && !Arrays.equals(objExisting.binChunk, objFrame.binChunk)) {
                throw new IllegalArgumentException("BLE duplicate chunk mismatch");
            }
            arrParsed[objFrame.intChunkIndex] = objFrame;
        }

        ByteArrayOutputStream objOut = new ByteArrayOutputStream();
        // Every index from 0 to count-1 must be filled; any gap throws before any length or hash
        // check.
        for (int intIndex = 0; intIndex < intChunkCount; intIndex++) {
            if (arrParsed[intIndex] == null) {
                throw new IllegalArgumentException("BLE frame chunk missing");
            }
            objOut.write(arrParsed[intIndex].binChunk);
        }
        byte[] binPayload = objOut.toByteArray();
        // Chunk sizes are never checked one by one, so the total length and the hash are what
        // catch truncated, padded or altered chunk data.
        if (binPayload.length != intTotalLength) {
            throw new IllegalArgumentException("BLE payload length mismatch");
        }
        if (!Arrays.equals(sha256(binPayload), binHash)) {
            throw new IllegalArgumentException("BLE payload hash mismatch");
        }
        return binPayload;
    }

    static Frame parse(byte[] binFrame) {
        // Only the header length is required; a frame of exactly 62 bytes carries an empty chunk.
        if (binFrame == null || binFrame.length < INT_HEADER_BYTES) {
            throw new IllegalArgumentException("BLE frame too short");
        }
        ByteBuffer objBuffer = ByteBuffer.wrap(binFrame).order(ByteOrder.BIG_ENDIAN);
        byte[] binMagic = new byte[4];
        objBuffer.get(binMagic);
        if (!Arrays.equals(BIN_MAGIC, binMagic)) {
            throw new IllegalArgumentException("BLE frame magic mismatch");
        }
        // & 0xFF reads the byte as unsigned, 0–255.
        int intVersion = objBuffer.get() & 0xFF;
        if (intVersion != INT_VERSION) {
            throw new IllegalArgumentException("BLE frame version unsupported");
        }

        int intEncodingCode = objBuffer.get() & 0xFF;
        if (intEncodingCode != encodingCode(STR_ENCODING_PMB1)
                && intEncodingCode != encodingCode(STR_ENCODING_JSON)) {
            throw new IllegalArgumentException("BLE payload encoding unsupported");
        }
        int intChunkIndex = objBuffer.getShort() & 0xFFFF;
        int intChunkCount = objBuffer.getShort() & 0xFFFF;
        // A count of 0 is rejected, and the index must be below the count.
        if (intChunkCount <= 0 || intChunkIndex >= intChunkCount) {
            throw new IllegalArgumentException("BLE chunk index invalid");
        }
        int intTotalLength = objBuffer.getInt();
        if (intTotalLength < 0 || intTotalLength > INT_MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("BLE total length invalid");
        }
        byte[] binHash = new byte[INT_HASH_BYTES];
        objBuffer.get(binHash);
        byte[] binMessageID = new byte[INT_MESSAGE_ID_BYTES];
        objBuffer.get(binMessageID);
        // The chunk is everything after the header; its size comes from the frame's length, not
        // from any header field.
        byte[] binChunk = new byte[objBuffer.remaining()];
        objBuffer.get(binChunk);

        return new Frame(
                intEncodingCode,
                intChunkIndex,
                intChunkCount,
                intTotalLength,
                binHash,
                binMessageID,
                binChunk
        );
    }

    /**
     * Returns the bytes from the offset to the end, as for a GATT read at an offset. A negative
     * offset counts as 0, and an offset at or past the end gives an empty array; for example, 10
     * bytes at offset 4 gives the last 6.
     */
    static byte[] sliceForGattRead(byte[] binValue, int intOffset) {
        byte[] binSafeValue = binValue == null
                ? new byte[0]
                : binValue;
        int intSafeOffset = Math.max(0, intOffset);
        if (intSafeOffset >= binSafeValue.length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(binSafeValue, intSafeOffset, binSafeValue.length);
    }

    /**
     * parse validates the whole header first, so a bad frame throws instead of defaulting to json.
     */
    static String payloadEncoding(byte[] binFrame) {
        int intCode = parse(binFrame).intEncodingCode;
        return intCode == encodingCode(STR_ENCODING_PMB1)
                ? STR_ENCODING_PMB1
                : STR_ENCODING_JSON;
    }

    /**
     * The name is trimmed and lower-cased, so " JSON " maps to 0x02.
     */
    private static int encodingCode(String strPayloadEncoding) {
        String strCleanEncoding = strPayloadEncoding == null
                ? ""
                : strPayloadEncoding.trim().toLowerCase();
        return STR_ENCODING_JSON.equals(strCleanEncoding) ? 0x02 : 0x01;
    }

    private static byte[] sha256(byte[] binPayload) throws Exception {
        return MessageDigest.getInstance("SHA-256")
                .digest(binPayload == null ? new byte[0] : binPayload);
    }

    /**
     * Holds one frame's parsed header fields and chunk bytes; the constructor stores the given
     * arrays without copying them.
     */
    static final class Frame {
        final int intEncodingCode;
        final int intChunkIndex;
        final int intChunkCount;
        final int intTotalLength;
        final byte[] binPayloadHash;
        final byte[] binMessageID;
        final byte[] binChunk;

        private Frame(
                int intEncodingCode,
                int intChunkIndex,
                int intChunkCount,
                int intTotalLength,
                byte[] binPayloadHash,
                byte[] binMessageID,
                byte[] binChunk
        ) {
            this.intEncodingCode = intEncodingCode;
            this.intChunkIndex = intChunkIndex;
            this.intChunkCount = intChunkCount;
            this.intTotalLength = intTotalLength;
            this.binPayloadHash = binPayloadHash;
            this.binMessageID = binMessageID;
            this.binChunk = binChunk;
        }

        /**
         * Two lowercase hex digits per byte, so a 16-byte id gives 32 characters.
         */
        String messageIDHex() {
            StringBuilder objBuilder = new StringBuilder(binMessageID.length * 2);
            for (byte binByte : binMessageID) {
                objBuilder.append(String.format("%02x", binByte & 0xFF));
            }
            return objBuilder.toString();
        }
    }
}
