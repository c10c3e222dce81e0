/*
 * The kinds of restriction: device model, network adapter and time.
 */
package com.garrafen.licenses;

public enum RestrictionType {
  MODEL,
  NETWORK_ADAPTER,
  TIME
}
