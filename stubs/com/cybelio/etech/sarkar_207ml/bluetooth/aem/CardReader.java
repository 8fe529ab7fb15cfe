package com.cybelio.etech.sarkar_207ml.bluetooth.aem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the AEM printer SDK's card reader (a device's SDK, not to be had here). readMSR
 * reads the printer's socket in the background, a card a line, and hands each line to the
 * matching callback:
 * <pre>
 * MSR1:track    onScanMSR(track, TRACK1), an ISO/IEC 7813 track 1: %B PAN ^ NAME ^ YYMM SVC data ?
 * MSR2:track    onScanMSR(track, TRACK2), an ISO/IEC 7813 track 2: ; PAN = YYMM SVC data ?
 * DL:fields     onScanDLCard(fields): NAME|SWD_OF|DOB|DL_NUM|ISS_AUTH|DOI|VALID_TP|VALID_NTP
 * RC:fields     onScanRCCard(fields): REG_NUM|REG_NAME|REG_UPTO
 * RFID:code     onScanRFD(code)
 * other         onScanPacket(line)
 * </pre>
 * The discretionary data of a track starts with PVKI (1 digit), PVV (4) and CVV (3).
 */
public class CardReader {

    public enum CARD_TRACK {TRACK1, TRACK2}

    public static class MSRCardData {
        public String m_cardNumber, m_AccoundHolderName, m_expiryDate, m_serviceCode;
        public String m_pvkiNumber, m_pvvNumber, m_cvvNumber;
    }

    public static class DLCardData {
        public String NAME, SWD_OF, DOB, DL_NUM, ISS_AUTH, DOI, VALID_TP, VALID_NTP;
    }

    public static class RCCardData {
        public String REG_NUM, REG_NAME, REG_UPTO;
    }

    private final InputStream in;
    private final IAemCardScanner scanner;

    CardReader(InputStream in, IAemCardScanner scanner) {
        this.in = in;
        this.scanner = scanner;
    }

    public void readMSR() {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = lines.readLine()) != null) {
                        dispatch(line);
                    }
                } catch (IOException ignored) {
                    // the link is gone
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private void dispatch(String line) {
        if (line.startsWith("MSR1:")) {
            scanner.onScanMSR(line.substring(5), CARD_TRACK.TRACK1);
        } else if (line.startsWith("MSR2:")) {
            scanner.onScanMSR(line.substring(5), CARD_TRACK.TRACK2);
        } else if (line.startsWith("DL:")) {
            scanner.onScanDLCard(line.substring(3));
        } else if (line.startsWith("RC:")) {
            scanner.onScanRCCard(line.substring(3));
        } else if (line.startsWith("RFID:")) {
            scanner.onScanRFD(line.substring(5));
        } else {
            scanner.onScanPacket(line);
        }
    }

    private static String part(String text, int from, int to) {
        return text.length() >= to ? text.substring(from, to) : "";
    }

    public MSRCardData decodeCreditCard(String data, CARD_TRACK track) {
        MSRCardData card = new MSRCardData();
        String rest;
        if (track == CARD_TRACK.TRACK1) {
            String[] fields = data.replaceAll("^%?B|\\?.*$", "").split("\\^", 3);
            card.m_cardNumber = fields[0];
            card.m_AccoundHolderName = fields.length > 1 ? fields[1].trim() : "";
            rest = fields.length > 2 ? fields[2] : "";
        } else {
            String[] fields = data.replaceAll("^;|\\?.*$", "").split("=", 2);
            card.m_cardNumber = fields[0];
            card.m_AccoundHolderName = "";
            rest = fields.length > 1 ? fields[1] : "";
        }
        card.m_expiryDate = part(rest, 0, 4);
        card.m_serviceCode = part(rest, 4, 7);
        card.m_pvkiNumber = part(rest, 7, 8);
        card.m_pvvNumber = part(rest, 8, 12);
        card.m_cvvNumber = part(rest, 12, 15);
        return card;
    }

    private static String[] fields(String buffer, int count) {
        String[] split = buffer.split("\\|", -1);
        String[] fields = new String[count];
        for (int i = 0; i < count; i++) {
            fields[i] = i < split.length ? split[i].trim() : "";
        }
        return fields;
    }

    public DLCardData decodeDLData(String buffer) {
        String[] f = fields(buffer, 8);
        DLCardData dl = new DLCardData();
        dl.NAME = f[0];
        dl.SWD_OF = f[1];
        dl.DOB = f[2];
        dl.DL_NUM = f[3];
        dl.ISS_AUTH = f[4];
        dl.DOI = f[5];
        dl.VALID_TP = f[6];
        dl.VALID_NTP = f[7];
        return dl;
    }

    public RCCardData decodeRCData(String buffer) {
        String[] f = fields(buffer, 3);
        RCCardData rc = new RCCardData();
        rc.REG_NUM = f[0];
        rc.REG_NAME = f[1];
        rc.REG_UPTO = f[2];
        return rc;
    }
}
