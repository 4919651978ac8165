// Stands in for the Flic 2 button library (io.flic.flic2libandroid), which no registry serves.
// Written from the app's calls only.
package io.flic.flic2libandroid;

/**
 * Hears the presses (isDown true) and releases (isDown false) of a connected button.
 */
public interface Flic2ButtonListener {

    void onButtonUpOrDown(Flic2Button button, boolean isDown);
}
