package com.obnevia.wallet;

public final class R {
  private R() {
  }
}
