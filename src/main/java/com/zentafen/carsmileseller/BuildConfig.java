package com.zentafen.carsmileseller;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
