// Stands in for the Flic 2 button library (io.flic.flic2libandroid), which no registry serves.
// Written from the app's calls only.
package io.flic.flic2libandroid;

/**
 * Hears one scan of Flic2Manager.startScan. onComplete ends the scan: result 0 with the newly
 * paired button, or an error code (see Flic2Manager.errorCodeToString) with a null button.
 */
public interface Flic2ScanCallback {

    void onDiscoveredAlreadyPairedButton(Flic2Button button);

    void onDiscovered(String bluetoothAddress);

    void onConnected();

    void onComplete(int result, int subCode, Flic2Button button);
}
