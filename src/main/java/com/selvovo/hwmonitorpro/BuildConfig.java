package com.selvovo.hwmonitorpro;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
