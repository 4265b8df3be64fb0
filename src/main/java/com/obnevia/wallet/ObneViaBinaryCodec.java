/*
 * Serializes a tree of JSON objects, arrays, strings, booleans, null and whole numbers into a
 * compact byte format, and parses it back. Output starts with a four-byte magic prefix, and each
 * value after it is one type byte followed by its body. Integers are zigzag varints, strings are a
 * UTF-8 byte count followed by the bytes, and objects and arrays are a varint count followed by
 * their entries. Object keys are written in sorted order, and a key found in the static key table
 * is written as a small numeric code instead of its text. Both maps are filled once at class load,
 * and decoding only works when the writer used the same key list in the same order.
 */
package com.obnevia.wallet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObneViaBinaryCodec {
  /**
   * encodeObject writes this prefix and decode requires it before the root value.
   */
  private static final byte[] ARR_MAGIC = new byte[]{'P', 'M', 'B', '1'};
  /**
   * Every value starts with one of these tags, and readValue rejects any other byte.
   */
  private static final int TYPE_NULL = 0;
  private static final int TYPE_FALSE = 1;
  private static final int TYPE_TRUE = 2;
  private static final int TYPE_INT = 3;
  private static final int TYPE_STRING = 4;
  private static final int TYPE_OBJECT = 5;
  private static final int TYPE_ARRAY = 6;
  /**
   * Only the static initializer fills these maps, and they are only read afterwards: names map to
   * ids for encoding and ids map back to names for decoding.
   */
  private static final Map<String, Integer> MAP_KEY_TO_ID = new HashMap<>();
  private static final Map<Integer, String> MAP_ID_TO_KEY = new HashMap<>();

  // Well-known keys get a compact numeric id; the order defines the ids and must stay stable.
  static {
    // Ids start at 1, so intAmountCent is id 5 and is written as key code 10, while strType, the
    // sixtieth name, becomes 120. Every code up to 127 fits in one varint byte.
    registerKeys(
      "arrAllowedTerminalGroupID",
      "arrItems",
      "arrRevocations",
      "bolTerminalAcceptedOffline",
      "intAmountCent",
      "intBaseAmountCent",
      "intCustomerCounter",
      "intDiscountCent",
      "intEventMaxOfflineBudgetCent",
      "intMaxOfflineBudgetCent",
      "intMaxPaymentCent",
      "intPriceCent",
      "intQuantity",
      "intTipAmountCent",
      "intTransportVersion",
      "intVersion",
      "objPosOrder",
      "objReceipt",
      "objTerminalCertificate",
      "objTerminalChallenge",
      "objWalletCertificate",
      "strCanonicalization",
      "strCurrency",
      "strCustomerID",
      "strCustomerPublicKey",
      "strCustomerSignature",
      "strDeviceID",
      "strDevicePublicKey",
      "strEventID",
      "strId",
      "strMerchantDisplayName",
      "strMerchantID",
      "strName",
      "strOfflineWalletID",
      "strPaymentID",
      "strPreviousReceiptHash",
      "strProductID",
      "strServerPublicKey",
      "strServerSignature",
      "strSignatureAlg",
      "strSku",
      "strTaxRateKey",
      "strTenantID",
      "strTerminalGroupID",
      "strTerminalID",
      "strTerminalNetworkState",
      "strTerminalNonce",
      "strTerminalPublicKey",
      "strTerminalQueueBatchID",
      "strTerminalSignature",
      "strTipRecipientType",
      "strTipTaxTreatment",
      "strTransport",
      "strWalletCertificateHash",
      "timeStampChallenge",
      "timeStampExpire",
      "timeStampIssue",
      "timeStampPayment",
      "objTerminalChallengePackage",
      "strType"
    );
  }

  private ObneViaBinaryCodec() {
  }

  public static byte[] encodeObject(JSONObject objValue) throws Exception {
    if (objValue == null) {
      throw new IllegalArgumentException("binary codec requires a JSON object");
    }
    ByteArrayOutputStream objOut = new ByteArrayOutputStream();
    objOut.write(ARR_MAGIC, 0, ARR_MAGIC.length);
    // The root goes through writeValue, so the byte right after the magic is TYPE_OBJECT.
    writeValue(objOut, objValue);
    return objOut.toByteArray();
  }

  public static JSONObject decodeObject(byte[] binData) throws Exception {
    // decode accepts any root value, so this wrapper rejects roots that are not objects, such as a
    // bare string or array.
    Object objDecoded = decode(binData);
    if (!(objDecoded instanceof JSONObject)) {
      throw new IllegalArgumentException("binary payload root is not an object");
    }
    return (JSONObject) objDecoded;
  }

  public static Object decode(byte[] binData) throws Exception {
    // Five bytes is the minimum: the magic plus one type byte, which by itself is already a
    // complete null or boolean value.
    if (binData == null || binData.length < ARR_MAGIC.length + 1) {
      throw new IllegalArgumentException("binary payload is too short");
    }

    for (int intIndex = 0; intIndex < ARR_MAGIC.length; intIndex++) {
      if (binData[intIndex] != ARR_MAGIC[intIndex]) {
        throw new IllegalArgumentException("binary payload magic mismatch");
      }
    }

    Reader objReader = new Reader(binData, ARR_MAGIC.length);
    Object objValue = readValue(objReader);
    // The root value must use up the whole buffer, and any bytes after it are rejected rather than
    // ignored.
    if (!objReader.isAtEnd()) {
      throw new IllegalArgumentException("binary payload has trailing data");
    }
    return objValue;
  }

  private static void registerKeys(String... arrKeys) {
    for (int intIndex = 0; intIndex < arrKeys.length; intIndex++) {
      // Ids begin at 1 so that twice an id is at least 2 and never equals the inline-key code 1. A
      // name listed twice would keep only its later id for encoding.
      int intId = intIndex + 1;
      MAP_KEY_TO_ID.put(arrKeys[intIndex], intId);
      MAP_ID_TO_KEY.put(intId, arrKeys[intIndex]);
    }
  }

  private static void writeValue(ByteArrayOutputStream objOut, Object objValue) throws Exception {
    // Java null and JSONObject.NULL are both written as TYPE_NULL, and both always decode as
    // JSONObject.NULL.
    if (objValue == null || objValue == JSONObject.NULL) {
      objOut.write(TYPE_NULL);
      return;
    }

    if (objValue instanceof Boolean) {
      objOut.write((Boolean) objValue ? TYPE_TRUE : TYPE_FALSE);
      return;
    }

    // Only these four boxed integer types count as integers. The value is widened to long,
    // zigzagged and written as a varint, so 300 becomes 600, written as bytes D8 04.
    if (objValue instanceof Integer || objValue instanceof Long || objValue instanceof Short || objValue instanceof Byte) {
      objOut.write(TYPE_INT);
      writeVarLong(objOut, zigZag(((Number) objValue).longValue()));
      return;
    }

    // Any other Number, such as a Double, Float, BigDecimal or BigInteger, fails here even when it
    // holds a whole value.
    if (objValue instanceof Number) {
      throw new IllegalArgumentException("binary codec only allows integer numbers");
    }

    if (objValue instanceof String) {
      objOut.write(TYPE_STRING);
      writeString(objOut, (String) objValue);
      return;
    }

    if (objValue instanceof JSONObject) {
      writeObject(objOut, (JSONObject) objValue);
      return;
    }

    if (objValue instanceof JSONArray) {
      writeArray(objOut, (JSONArray) objValue);
      return;
    }

    // Any other object is written as its String.valueOf text under the string tag, so it decodes
    // as a String and not as its own type.
    objOut.write(TYPE_STRING);
    writeString(objOut, String.valueOf(objValue));
  }

  // Key code 1 means an inline string key follows; even codes are a registered key id times two.
  private static void writeObject(ByteArrayOutputStream objOut, JSONObject objValue) throws Exception {
    objOut.write(TYPE_OBJECT);
    // Sorting gives the same bytes for the same content, whatever order the JSONObject iterates
    // its keys in.
    List<String> arrKeys = sortedKeys(objValue);

    writeVarLong(objOut, arrKeys.size());
    for (String strKey : arrKeys) {
      Integer intKnownID = MAP_KEY_TO_ID.get(strKey);
      if (intKnownID == null) {
        writeVarLong(objOut, 1);
        writeString(objOut, strKey);
      } else {
        // Doubling the id leaves the low bit 0, so a registered key code can never be 1.
        writeVarLong(objOut, intKnownID * 2L);
      }
      writeValue(objOut, objValue.get(strKey));
    }
  }

  private static void writeArray(ByteArrayOutputStream objOut, JSONArray arrValue) throws Exception {
    objOut.write(TYPE_ARRAY);
    writeVarLong(objOut, arrValue.length());

    for (int intIndex = 0; intIndex < arrValue.length(); intIndex++) {
      writeValue(objOut, arrValue.get(intIndex));
    }
  }

  private static Object readValue(Reader objReader) throws Exception {
    int intType = objReader.readByte();
    // Nested objects and arrays call back into this method for each member, so decoding recurses
    // along the structure of the data.
    switch (intType) {
      case TYPE_NULL:
        return JSONObject.NULL;
      case TYPE_FALSE:
        return false;
      case TYPE_TRUE:
        return true;
      case TYPE_INT:
        long intValue = unZigZag(objReader.readVarLong());
        // Values inside the int range come back as Integer and larger ones as Long, so an encoded
        // Long 5 returns as Integer 5.
        if (intValue >= Integer.MIN_VALUE && intValue <= Integer.MAX_VALUE) {
          return (int) intValue;
        }
        return intValue;
      case TYPE_STRING:
        return objReader.readString();
      case TYPE_OBJECT:
        return readObject(objReader);
      case TYPE_ARRAY:
        return readArray(objReader);
      default:
        throw new IllegalArgumentException("unknown binary value type");
    }
  }

  private static JSONObject readObject(Reader objReader) throws Exception {
    long intCount = objReader.readVarLong();
    // The count is capped before any entry is read. Duplicate keys are not rejected; a repeated
    // key leaves its later value in the object.
    if (intCount > 10000) {
      throw new IllegalArgumentException("binary object has too many keys");
    }

    JSONObject objOut = new JSONObject();
    for (long intIndex = 0; intIndex < intCount; intIndex++) {
      long intKeyCode = objReader.readVarLong();
      String strKey;
      if (intKeyCode == 1) {
        strKey = objReader.readString();
      } else {
        // Odd codes other than 1 are rejected here. Code 0 maps to id 0, which registerKeys never
        // assigns, so it fails as an unknown id.
        if ((intKeyCode & 1L) != 0L) {
          throw new IllegalArgumentException("invalid binary object key code");
        }
        strKey = MAP_ID_TO_KEY.get((int) (intKeyCode / 2L));
        if (strKey == null) {
          throw new IllegalArgumentException("unknown binary object key id");
        }
      }
      objOut.put(strKey, readValue(objReader));
    }
    return objOut;
  }

  private static JSONArray readArray(Reader objReader) throws Exception {
    long intCount = objReader.readVarLong();
    // The same 10000 cap as in readObject applies, and it is checked before any element is read.
    if (intCount > 10000) {
      throw new IllegalArgumentException("binary array has too many values");
    }

    JSONArray arrOut = new JSONArray();
    for (long intIndex = 0; intIndex < intCount; intIndex++) {
      arrOut.put(readValue(objReader));
    }
    return arrOut;
  }

  private static List<String> sortedKeys(JSONObject objValue) {
    ArrayList<String> arrKeys = new ArrayList<>();
    Iterator<String> objIterator = objValue.keys();
    while (objIterator.hasNext()) {
      arrKeys.add(objIterator.next());
    }
    Collections.sort(arrKeys);
    return arrKeys;
  }

  private static void writeString(ByteArrayOutputStream objOut, String strValue) {
    // The prefix is the UTF-8 byte count, not the character count, so a string holding one
    // two-byte character is prefixed with 2.
    byte[] binValue = strValue.getBytes(StandardCharsets.UTF_8);
    writeVarLong(objOut, binValue.length);
    objOut.write(binValue, 0, binValue.length);
  }

  private static void writeVarLong(ByteArrayOutputStream objOut, long intValue) {
    // The value is written as unsigned 64 bits: a zigzagged integer of magnitude 2^62 or more,
    // such as Long.MAX_VALUE, has the sign bit set and still takes the ten bytes readVarLong reads.
    long intRemaining = intValue;
    // Seven bits are written at a time, lowest first, with the high bit set on every byte except
    // the last; 600 gives 0xD8 then 0x04.
    while ((intRemaining & ~0x7FL) != 0) {
      objOut.write((int) ((intRemaining & 0x7FL) | 0x80L));
      intRemaining >>>= 7;
    }
    objOut.write((int) intRemaining);
  }

  private static long zigZag(long intValue) {
    // Signed values are mapped to unsigned ones so that small magnitudes stay short: 0 becomes 0,
    // -1 becomes 1, 1 becomes 2 and -3 becomes 5.
    return (intValue << 1) ^ (intValue >> 63);
  }

  private static long unZigZag(long intValue) {
    // The low bit restores the sign: 5 gives 2 XOR -1, which is -3.
    return (intValue >>> 1) ^ -(intValue & 1L);
  }

  /**
   * Each read advances intOffset, which starts just past the magic.
   */
  private static final class Reader {
    private final byte[] binData;
    private int intOffset;

    Reader(byte[] binData, int intOffset) {
      this.binData = binData;
      this.intOffset = intOffset;
    }

    boolean isAtEnd() {
      return intOffset == binData.length;
    }

    int readByte() {
      // Every read goes through this check, so a truncated payload fails with
      // IllegalArgumentException like other malformed input.
      if (intOffset >= binData.length) {
        throw new IllegalArgumentException("unexpected end of binary payload");
      }
      return binData[intOffset++] & 0xFF;
    }

    long readVarLong() {
      long intValue = 0;
      // Shifts 0, 7, ..., 63 allow at most ten bytes, and an eleventh byte with the continuation
      // bit still set is rejected. Bits of the tenth byte above bit 63 fall off in the shift.
      for (int intShift = 0; intShift < 64; intShift += 7) {
        int intByte = readByte();
        intValue |= ((long) (intByte & 0x7F)) << intShift;
        if ((intByte & 0x80) == 0) {
          return intValue;
        }
      }
      throw new IllegalArgumentException("binary varint is too long");
    }

    String readString() {
      long intLength = readVarLong();
      // A declared length that runs past the end of the buffer is rejected before any bytes are
      // decoded.
      if (intLength > Integer.MAX_VALUE || intOffset + intLength > binData.length) {
        throw new IllegalArgumentException("binary string length is invalid");
      }
      String strValue = new String(binData, intOffset, (int) intLength, StandardCharsets.UTF_8);
      intOffset += (int) intLength;
      return strValue;
    }
  }
}
