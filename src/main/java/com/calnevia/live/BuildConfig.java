package com.calnevia.live;

/**
 * Build settings of the capture SDK: this build carries the on-device analysis.
 */
public final class BuildConfig {
  public static final boolean IS_FULL_SDK = true;
}
