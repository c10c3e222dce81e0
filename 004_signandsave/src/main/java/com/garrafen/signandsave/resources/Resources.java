package com.garrafen.signandsave.resources;

/**
 * Anchor for loading the resources that sit beside it, such as icon.png.
 */
public class Resources {
}
