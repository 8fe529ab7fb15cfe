package com.cybelio.etech.sarkar_207ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/** The printer screen, with Robolectric's Bluetooth standing in for the printer. */
public class AEMBTPrinterActivityTest extends AppTestBase {
    static final String PRINTER = "BTprinter0314";
    static final String VOTER = "{\"_id\":7,\"vname\":\"Asha Patil\",\"psid\":5,\"voterno\":301,\"partbname\":\"Main Road\","
            + "\"vcard\":\"MH0001\",\"psname\":\"School\"}";

    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothSocket socket;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    volatile boolean draining = true;

    @Before
    public void printer() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = bondPrinter();
        // Robolectric hands every RFCOMM connection this one socket.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (draining) {
                try {
                    int read = sink.read(buffer);
                    synchronized (printed) {
                        printed.write(buffer, 0, Math.max(read, 0));
                    }
                } catch (IOException writerGone) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        drain.setDaemon(true);
        drain.start();
        startHome();
    }

    @After
    public void stopDraining() {
        draining = false;
    }

    String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    AEMBTPrinterActivity startSlip(Intent extras) {
        Intent intent = new Intent(app, AEMBTPrinterActivity.class).putExtra("VINFO", VOTER).putExtras(extras);
        AEMBTPrinterActivity screen = Robolectric.buildActivity(AEMBTPrinterActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    AEMBTPrinterActivity startSlip(String msg) {
        return startSlip(new Intent().putExtra("MSG", msg));
    }

    void connectFirst() throws IOException {
        MyConstants.m_AemScrybeDevice.connectToPrinter(PRINTER);
        MyConstants.m_AemPrinter = MyConstants.m_AemScrybeDevice.getAemPrinter();
    }

    static void click(AEMBTPrinterActivity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    void choosePrinter(AEMBTPrinterActivity screen) {
        screen.findViewById(R.id.pairing).performClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(PRINTER, menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        settle();
    }

    static String field(AEMBTPrinterActivity screen) {
        return ((EditText) screen.findViewById(R.id.edittext)).getText().toString();
    }

    static String alert() {
        return text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    void feed(String line) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    String utf8(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void slipAtLaunchRecordsThenPrintsHeaderAndMessage() throws Exception {
        connectFirst();
        AEMBTPrinterActivity screen = startSlip("Asha Patil\nबूथ 5\nधन्यवाद! ");
        assertEquals("Asha Patil\nबूथ 5", field(screen));
        await(() -> printed().endsWith(utf8("Asha Patil\nबूथ 5") + "\n\n\n"));
        assertTrue(printed().endsWith(utf8("Asha Patil\nबूथ 5") + "\n\n\n"));
        // header.png is 384 x 64: 48 bytes a row, 64 rows.
        assertTrue(printed().startsWith("\r\r\u001Dv0\u0000\u0030\u0000\u0040\u0000"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sqdb.db3").getPath(), null, 0);
        Cursor row = db.rawQuery("SELECT pdate, voterid FROM tbl_printDetails", null);
        assertTrue(row.moveToFirst());
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), row.getString(0));
        assertEquals("7", row.getString(1));
        db.close();
    }

    @Test
    public void familyPrintsEachMembersOwnEntryOnlyWhenPreferenceAndExtraAsk() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PRINT_FAMILY", true)
                .putBoolean("PRINT_HEADER", false).commit();
        connectFirst();
        String family = "[{\"_id\":8,\"vname\":\"Ravi Patil\",\"psid\":6,\"voterno\":302,\"partbname\":\"Main Road\","
                + "\"vcard\":\"MH0002\",\"psname\":\"School\",\"basepartid\":40,\"baseserial\":9}]";
        startSlip(new Intent().putExtra("MSG", "Slip").putExtra("VFAMILY", family).putExtra("USEFAMILY", true));
        await(() -> printed().contains("Previous: 0/0\n------------------------\n\n\n"));
        String slip = printed();
        assertTrue(slip, slip.startsWith("Slip\n\n\n------------------------\nFAMILY\n"));
        assertTrue(slip, slip.contains("Name: Ravi Patil\nWard: 6\nBooth: 6\nSr No: 302\nAddress: Main Road\nCard No: MH0002\n"
                + "Polling Station: School\nAssembly: 40/9\nPrevious: 0/0\n------------------------"));

        synchronized (printed) {
            printed.reset();
        }
        startSlip("Slip");
        await(() -> printed().contains("Slip\n\n\n"));
        Thread.sleep(200);
        assertEquals("Slip\n\n\n", printed());
    }

    @Test
    public void notConnectedAtLaunchPrintsNothing() throws Exception {
        AEMBTPrinterActivity screen = startSlip("Slip");
        assertTrue(showedToast("Printer NOT Connected"));
        assertEquals("", field(screen));
        assertEquals("", printed());
    }

    @Test
    public void emptyMessageAlertsAndPrintsNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PRINT_HEADER", false).commit();
        connectFirst();
        startSlip("धन्यवाद!");
        assertTrue(alert().contains("Write Text"));
        assertEquals("", printed());
    }

    @Test
    public void pairingListsBondedPrintersAndChoosingOneConnectsAndPrints() throws Exception {
        AEMBTPrinterActivity screen = startSlip("Slip");
        choosePrinter(screen);
        assertTrue(showedToast("Connected with " + PRINTER));
        assertTrue(MyConstants.m_AemScrybeDevice.BtConnStatus());
        await(() -> printed().contains("Slip"));

        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        screen.findViewById(R.id.pairing).performClick();
        assertTrue(alert().contains("No Paired Printers found"));
    }

    @Test
    public void failedConnectShowsTheHintItsMessageCallsFor() throws Exception {
        AEMBTPrinterActivity screen = startSlip("Slip");
        socket.close();
        String[][] hints = {{"Service discovery failed", "Not Connected\n" + PRINTER + " is unreachable or off otherwise it is connected with other device"},
                {"Device or resource busy", "the device is already connected"}, {"read failed", "Unable to connect"}};
        for (String[] hint : hints) {
            shadowOf(socket).setConnectException(new IOException(hint[0]));
            choosePrinter(screen);
            assertEquals(hint[1], toast());
        }
        assertFalse(MyConstants.m_AemScrybeDevice.BtConnStatus());
    }

    @Test
    public void disconnectEndsTheLink() throws Exception {
        AEMBTPrinterActivity screen = startSlip("Slip");
        choosePrinter(screen);
        click(screen, "Disconnect");
        assertTrue(showedToast("disconnected"));
        assertFalse(MyConstants.m_AemScrybeDevice.BtConnStatus());
    }

    @Test
    public void swipedCardShowsAndDecodes() throws Exception {
        AEMBTPrinterActivity screen = startSlip("Slip");
        click(screen, "Decode Card");
        assertTrue(alert().contains("Printer not connected"));
        choosePrinter(screen);
        click(screen, "Decode Card");
        assertTrue(alert().contains("The data is unavailable"));

        String track = "%B4111111111111111^PATIL/ASHA^2512101123456789?";
        feed("MSR1:" + track);
        await(() -> field(screen).equals(track));
        click(screen, "Decode Card");
        assertTrue(alert(), alert().contains("cardNumber: 4111111111111111\nHolderName: PATIL/ASHA\nExpiray Date: 2512\n"
                + "Service Code: 101\nPVKI: 1\nPVV: 2345\nCVV: 678"));

        feed("MSR2:;4111111111111111=2512101123456789?");
        await(() -> field(screen).startsWith(";"));
        click(screen, "Decode Card");
        assertTrue(alert(), alert().contains("cardNumber: 4111111111111111\nHolderName: \nExpiray Date: 2512"));
    }

    @Test
    public void drivingLicenceRegistrationAndRfidCardsShow() throws Exception {
        AEMBTPrinterActivity screen = startSlip("Slip");
        choosePrinter(screen);
        feed("DL:ASHA PATIL|RAVI PATIL|01-01-1980|MH12 2011001|RTO PUNE|02-02-2011|01-01-2031|01-01-2030");
        await(() -> field(screen).startsWith("NAME:"));
        assertEquals("NAME:ASHA PATIL\nSWD Of: RAVI PATIL\nDOB: 01-01-1980\nDLNUM: MH12 2011001\nISS AUTH: RTO PUNE\n"
                + "DOI: 02-02-2011\nVALID TP: 01-01-2031\nVALID NTP: 01-01-2030\n", field(screen));
        feed("RC:MH12AB1234|ASHA PATIL|31-05-2030");
        await(() -> field(screen).startsWith("REG"));
        assertEquals("REG NUM: MH12AB1234\nREG NAME: ASHA PATIL\nREG UPTO: 31-05-2030\n", field(screen));
        feed("RFID:ABCDEFGH9IJ");
        await(() -> field(screen).startsWith("ID"));
        assertEquals("ID ABCDEFGHIJ", field(screen));
        await(() -> printed().endsWith("ABCDEFGHIJ"));
        assertTrue(printed().endsWith("ABCDEFGHIJ"));
    }

    @Test
    public void networkPrinterSuccessShowsItsAddress() {
        AEMBTPrinterActivity screen = startSlip("Slip");
        screen.onSuccess("127.0.0.1", null, "9100", 9100, null);
        assertEquals("127.0.0.1", field(screen));
    }
}
