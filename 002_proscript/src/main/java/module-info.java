/**
 * Opened so Gson can reflectively read and write the private fields.
 */
open module garrafen.proscript.java {
    requires gson;
    requires java.logging;
    requires transitive java.desktop;
}
