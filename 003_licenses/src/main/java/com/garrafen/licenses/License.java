/*
 * Carries only a licence name, which is set by a private constructor.
 */
package com.garrafen.licenses;

public class License {
  private final String name;

  private License(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
