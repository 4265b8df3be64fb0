/*
 * Blocks both replacing and releasing the guest wallet while a customer receipt still awaits
 * acknowledgement.
 */
package com.obnevia.devicetest;

final class GuestPendingAckPolicy {
  private GuestPendingAckPolicy() {
  }

  static boolean canReplaceGuestWallet(boolean bolPendingCustomerReceipt) {
    return !bolPendingCustomerReceipt;
  }

  static boolean canReleaseGuestWallet(boolean bolPendingCustomerReceipt) {
    return !bolPendingCustomerReceipt;
  }
}
