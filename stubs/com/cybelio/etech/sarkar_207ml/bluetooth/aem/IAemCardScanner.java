package com.cybelio.etech.sarkar_207ml.bluetooth.aem;

/**
 * Stand-in for the AEM printer SDK (a device's SDK, not to be had here): the card reader
 * callbacks, one for each kind of line that CardReader reads.
 */
public interface IAemCardScanner {
    void onScanMSR(String buffer, CardReader.CARD_TRACK cardTrack);

    void onScanDLCard(String buffer);

    void onScanRCCard(String buffer);

    void onScanRFD(String buffer);

    void onScanPacket(String buffer);
}
