/**
 * Opens every package for reflection and passes java.desktop on to dependent modules.
 */
open module garrafen.proscript.java {
    requires gson;
    requires java.logging;
    requires transitive java.desktop;
}
