package com.cybelio.etech.sarkar_207ml.bluetooth.aem;

import java.util.ArrayList;

/**
 * Stand-in for the AEM printer SDK (a device's SDK, not to be had here): the printer callbacks.
 */
public interface IAemScrybe {
    void onDiscoveryComplete(ArrayList<String> pairedPrinters);
}
