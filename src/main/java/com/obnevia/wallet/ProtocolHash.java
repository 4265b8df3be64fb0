/*
 * Computes SHA-256 over the UTF-8 bytes of CanonicalJson.stringify(objPayload) and returns the
 * digest as encoded by Base64Url.
 */
package com.obnevia.wallet;

import java.security.MessageDigest;

import org.json.JSONObject;

public final class ProtocolHash {
  private ProtocolHash() {
  }

  public static String sha256Canonical(JSONObject objPayload) throws Exception {
    MessageDigest objDigest = MessageDigest.getInstance("SHA-256");
    byte[] binDigest = objDigest.digest(CanonicalJson.stringify(objPayload).getBytes("UTF-8"));
    return Base64Url.encode(binDigest);
  }
}
