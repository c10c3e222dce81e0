package com.garrafen.proscript;

/**
 * Passed between the caller and the driver as it is; no member of it is read on the Java side.
 */
public class ScreenModify {
}
