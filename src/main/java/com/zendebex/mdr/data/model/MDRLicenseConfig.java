/*
 * Holds one string value, stored as given by the constructor.
 */
package com.zendebex.mdr.data.model;

public class MDRLicenseConfig {
  public String data;

  public MDRLicenseConfig(String data) {
    this.data = data;
  }
}
