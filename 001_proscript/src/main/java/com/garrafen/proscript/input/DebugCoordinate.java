package com.garrafen.proscript.input;

/**
 * Handed by the driver to the {@link com.garrafen.proscript.InputListener}s as it is; no member of
 * it is read on the Java side.
 */
public class DebugCoordinate {
}
