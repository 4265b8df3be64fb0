/*
 * Builds and parses the ISO 7816 byte arrays exchanged over the card interface: a SELECT for the
 * fixed AID, proprietary CLA 80 commands, and responses that end in a two-byte status word. A
 * payload too large for one command is split by dataChunks into pieces of at most INT_CHUNK_SIZE
 * bytes. commandChunks then wraps each piece with its index in P1 and sets the last-chunk flag in
 * P2 only on the final one. The receiving side reads those header bytes back through ins, p1,
 * isLast and data.
 */
package com.obnevia.wallet;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class ObneViaApdu {
  private ObneViaApdu() {
  }

  /**
   * Its length also sets Lc and the total SELECT size, and isSelectAid compares incoming commands
   * against these bytes.
   */
  public static final byte[] AID = new byte[]{(byte) 0xF0, 0x70, 0x61, 0x79, 0x4D, 0x01};
  /**
   * Each status word is two bytes, matching the two bytes that appendStatus adds and stripStatus
   * and hasStatus look at.
   */
  public static final byte[] SW_OK = new byte[]{(byte) 0x90, 0x00};
  public static final byte[] SW_NOT_FOUND = new byte[]{0x6A, (byte) 0x82};
  public static final byte[] SW_WRONG_DATA = new byte[]{0x6A, (byte) 0x80};
  public static final byte[] SW_NO_MORE_CHUNKS = new byte[]{0x62, (byte) 0x82};

  public static final int INS_PUT_CHALLENGE = 0x10;
  public static final int INS_GET_RECEIPT = 0x11;
  public static final int INS_PUT_TERMINAL_RECEIPT = 0x12;
  public static final int INS_GET_TERMINAL_CHALLENGE = 0x20;
  public static final int INS_PUT_CUSTOMER_RECEIPT = 0x21;
  public static final int INS_GET_TERMINAL_RECEIPT = 0x22;
  public static final int INS_PUT_CUSTOMER_RECEIPT_BIN = 0x31;
  public static final int INS_GET_TERMINAL_CHALLENGE_BIN = 0x30;
  public static final int INS_GET_TERMINAL_RECEIPT_BIN = 0x32;

  /**
   * 256 chunks is the most an index in P1 can number (0 to 255), and 180-byte chunks keep Lc under
   * its 255 limit, so a payload can be at most 46080 bytes.
   */
  public static final int INT_MAX_CHUNKS = 256;
  public static final int INT_CHUNK_SIZE = 180;

  // ISO 7816 SELECT by AID: CLA 00, INS A4, P1 04, P2 00, Lc, AID, Le 00
  public static byte[] selectAidApdu() {
    // With the six-byte AID the result is 12 bytes: four header bytes, Lc, six AID bytes and a
    // zero Le.
    byte[] binApdu = new byte[AID.length + 6];
    binApdu[0] = 0;
    binApdu[1] = (byte) 0xA4;
    binApdu[2] = 4;
    binApdu[3] = 0;
    binApdu[4] = (byte) AID.length;
    System.arraycopy(AID, 0, binApdu, 5, AID.length);
    binApdu[AID.length + 5] = 0;
    return binApdu;
  }

  public static boolean isSelectAid(byte[] binApdu) {
    // The buffer needs the header plus the AID, and no Le byte is required. Only INS, Lc and the
    // AID bytes are compared.
    if (binApdu == null || binApdu.length < AID.length + 5) {
      return false;
    }

    if ((binApdu[1] & 0xFF) != 0xA4 || (binApdu[4] & 0xFF) != AID.length) {
      return false;
    }

    byte[] binAid = Arrays.copyOfRange(binApdu, 5, 5 + AID.length);
    return Arrays.equals(AID, binAid);
  }

  // Proprietary command: CLA 80, INS, P1 = chunk index, P2 = last-chunk flag, Lc, data
  public static byte[] command(int intIns, int intChunkIndex, boolean bolLast, byte[] binData) {
    if (binData == null) {
      throw new IllegalArgumentException("APDU data is required");
    }

    // The chunk index becomes P1 and the data length becomes Lc, each a single byte, so both are
    // limited to 0..255 before the casts could wrap them.
    if (intChunkIndex < 0 || intChunkIndex > 0xFF) {
      throw new IllegalArgumentException("APDU chunk index must fit in P1");
    }

    if (binData.length > 0xFF) {
      throw new IllegalArgumentException("APDU data length must fit in Lc");
    }

    byte[] binOut = new byte[binData.length + 5];
    binOut[0] = (byte) 0x80;
    binOut[1] = (byte) intIns;
    binOut[2] = (byte) intChunkIndex;
    // isLast tests for exactly 1.
    binOut[3] = bolLast ? (byte) 1 : (byte) 0;
    binOut[4] = (byte) binData.length;
    System.arraycopy(binData, 0, binOut, 5, binData.length);
    return binOut;
  }

  public static byte[][] commandChunks(int intIns, byte[] binData) {
    byte[][] arrChunks = dataChunks(binData);
    byte[][] arrCommands = new byte[arrChunks.length][];

    for (int intIndex = 0; intIndex < arrChunks.length; intIndex++) {
      // Only the final index gets the last flag, so a payload of one chunk is sent as a single
      // command with P2 = 1.
      arrCommands[intIndex] = command(intIns, intIndex, intIndex == arrChunks.length - 1, arrChunks[intIndex]);
    }

    return arrCommands;
  }

  public static byte[][] dataChunks(byte[] binData) {
    if (binData == null) {
      throw new IllegalArgumentException("APDU data is required");
    }

    // This is ceiling division with a minimum of one. Empty data gives one empty chunk, and 400
    // bytes gives (400 + 179) / 180 = 3 chunks of 180, 180 and 40 bytes.
    int intCount = Math.max(1, (binData.length + INT_CHUNK_SIZE - 1) / INT_CHUNK_SIZE);
    if (intCount > INT_MAX_CHUNKS) {
      throw new IllegalArgumentException("APDU payload requires more than " + INT_MAX_CHUNKS + " chunks");
    }

    byte[][] arrChunks = new byte[intCount][];
    for (int intIndex = 0; intIndex < intCount; intIndex++) {
      int intStart = intIndex * INT_CHUNK_SIZE;
      int intEnd = Math.min(binData.length, intStart + INT_CHUNK_SIZE);
      byte[] binChunk = new byte[intEnd - intStart];
      System.arraycopy(binData, intStart, binChunk, 0, binChunk.length);
      arrChunks[intIndex] = binChunk;
    }

    return arrChunks;
  }

  /**
   * Masking with 0xFF returns unsigned values, so INS 0xA4 reads as 164 rather than a negative
   * number.
   */
  public static int ins(byte[] binApdu) {
    return binApdu[1] & 0xFF;
  }

  public static int p1(byte[] binApdu) {
    return binApdu[2] & 0xFF;
  }

  public static boolean isLast(byte[] binApdu) {
    return (binApdu[3] & 0xFF) == 1;
  }

  public static byte[] data(byte[] binApdu) {
    // Bytes after the data, such as an Le, are ignored, and a buffer shorter than the header plus
    // Lc is rejected.
    int intLength = binApdu[4] & 0xFF;
    if (binApdu.length < intLength + 5) {
      throw new IllegalArgumentException("APDU length mismatch");
    }
    return Arrays.copyOfRange(binApdu, 5, 5 + intLength);
  }

  public static byte[] appendStatus(byte[] binData, byte[] binStatus) {
    ByteArrayOutputStream objOut = new ByteArrayOutputStream();
    objOut.write(binData, 0, binData.length);
    objOut.write(binStatus, 0, binStatus.length);
    return objOut.toByteArray();
  }

  public static byte[] stripStatus(byte[] binResponse) {
    if (binResponse.length < 2) {
      throw new IllegalArgumentException("APDU response has no status word");
    }
    // A response of exactly two bytes yields empty data.
    return Arrays.copyOf(binResponse, binResponse.length - 2);
  }

  public static boolean hasStatus(byte[] binResponse, byte[] binStatus) {
    if (binResponse.length < 2) {
      return false;
    }
    return binResponse[binResponse.length - 2] == binStatus[0]
      && binResponse[binResponse.length - 1] == binStatus[1];
  }

  public static String statusWord(byte[] binResponse) {
    if (binResponse == null || binResponse.length < 2) {
      return "unbekannt";
    }
    // For example, 0x6A 0x82 formats as "6A82". A null or too short response gives a fixed
    // placeholder text instead.
    return String.format("%02X%02X", binResponse[binResponse.length - 2] & 0xFF, binResponse[binResponse.length - 1] & 0xFF);
  }
}
