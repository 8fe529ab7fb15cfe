/*
 * Prints voter slips on a Bluetooth printer, using the device and printer objects shared through
 * MyConstants, and shows card-reader scans in the text box. On create, if the device reports a
 * live connection, processSlipPrint reads the voter record, optional family list and message from
 * the intent extras plus two preferences, puts the message into editText and starts PrintBgAsync.
 * Off the UI thread, that task logs the print date to the database, raster-prints a header image
 * and prints the editText text as an image. If both family switches are set, it then prints one
 * templated block per family member, built by createMessage. Picking a printer from the context
 * menu connects, takes the card reader and printer from the device and reruns processSlipPrint,
 * while the scan callbacks decode card data and post the text back to editText through
 * runOnUiThread.
 */
package com.cybelio.etech.sarkar_207ml;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cybelio.etech.sarkar_207ml.bluetooth.aem.CardReader;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.FileDialog;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.IAemCardScanner;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.IAemScrybe;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AEMBTPrinterActivity extends AppCompatActivity implements IAemCardScanner, IAemScrybe {

    EditText editText;
    EditText rfText;
    int effectivePrintWidth = 48;
    ArrayList<String> printerList;
    CardReader m_cardReader = null;
    Context ctx;
    /**
     * Picks the scaled size of the asset image in onPrintImageBT: 32 gives 350x140 pixels and any
     * other value gives 384x140.
     */
    int glbPrinterWidth = 32;
    /**
     * Set by onScanMSR together with creditData; onDecodeCreditData passes both to the card
     * reader's decoder.
     */
    CardReader.CARD_TRACK cardTrackType;
    CardReader.MSRCardData creditDetails;
    private Socket socketConnection;
    private PrintWriter printOut;
    private String txtIP = "";
    String imgDecodableString;
    /**
     * Stays null when the VFAMILY extra is absent or empty; the print task iterates it only when
     * family printing is switched on.
     */
    VoterInfo[] familyresults;
    /**
     * Comes from the USEFAMILY intent extra and defaults to false; it must be true, along with
     * printFamily, for the family section to print.
     */
    boolean famPrint = false;
    /**
     * Created in processSlipPrint, so the print task and createMessage can only use it after that
     * method has run.
     */
    MyDbHelper mydb = null;
    VoterInfo voterInfo;
    String msg = "";
    SharedPreferences pref;
    /**
     * Read from default shared preferences in processSlipPrint: PRINT_HEADER defaults to true and
     * PRINT_FAMILY to false.
     */
    boolean useHeader, printFamily;
    ProgressDialog m_WaitDialogue;
    /**
     * Holds the raw stripe buffer from the last onScanMSR; onDecodeCreditData treats an empty
     * value as no swipe yet.
     */
    String creditData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aembtprinter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ctx = this;
        printerList = new ArrayList<>();

        // Starting with an empty string lets the length check in onDecodeCreditData run before any
        // card has been swiped.
        creditData = new String();

        editText = findViewById(R.id.edittext);

        Button pairing = findViewById(R.id.pairing);
        // Registering the button is what lets openContextMenu in onShowPairedPrinters show the
        // printer list on it.
        registerForContextMenu(pairing);


        // Printing starts at once only when the shared device already reports a connection;
        // otherwise the slip prints after a printer is picked from the context menu.
        if (MyConstants.m_AemScrybeDevice.BtConnStatus()) {

            processSlipPrint();
            Toast.makeText(getApplicationContext(), "Printer Connected", Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(getApplicationContext(), "Printer NOT Connected", Toast.LENGTH_LONG).show();
        }


    }

    private void processSlipPrint() {
        // Only warns here; the extras are still loaded and the print task is still started.
        if (MyConstants.m_AemPrinter == null) {
            Toast.makeText(this, "Printer not connected", Toast.LENGTH_SHORT).show();

        }


        // Expects VINFO as a VoterInfo JSON object and optionally VFAMILY as a JSON array,
        // USEFAMILY as a boolean and MSG as text.
        Bundle b = getIntent().getExtras();

        Gson gson = new Gson();

        pref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        useHeader = pref.getBoolean("PRINT_HEADER", true);
        printFamily = pref.getBoolean("PRINT_FAMILY", false);

        voterInfo = gson.fromJson(b.getString("VINFO"), VoterInfo.class);

        // The empty default makes a missing extra take the null branch below, the same as an
        // explicitly empty string.
        String jsonData = b.getString("VFAMILY", "");
        mydb = new MyDbHelper(ctx);
        if (!jsonData.isEmpty()) {
            familyresults = gson.fromJson(jsonData, VoterInfo[].class);

        } else {
            familyresults = null;
        }

        famPrint = b.getBoolean("USEFAMILY", false);
        msg = b.getString("MSG", "");
        // Removes every occurrence of that fixed phrase and trims, so the text that will be
        // printed never contains it.
        msg = msg.replace("धन्यवाद!", "").trim();
        editText.setText(msg);
        // The task prints whatever editText holds, so setText has to come before execute.
        new PrintBgAsync().execute();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select Printer to connect");
        // Adds one item per printer name, all with the button's id; onContextItemSelected tells
        // them apart only by their title.
        for (int i = 0; i < printerList.size(); i++) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, printerList.get(i));
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // The menu item's title is the printer name added in onCreateContextMenu.
        String printerName = item.getTitle().toString();
        try {
            // Connection failures come back as IOException, and the catch below picks the toast by
            // searching the exception message for known substrings.
            MyConstants.m_AemScrybeDevice.connectToPrinter(printerName);
            m_cardReader = MyConstants.m_AemScrybeDevice.getCardReader(this);
            MyConstants.m_AemPrinter = MyConstants.m_AemScrybeDevice.getAemPrinter();
            Toast.makeText(this, "Connected with " + printerName, Toast.LENGTH_SHORT).show();
            m_cardReader.readMSR();

            // Runs the slip print again now that m_AemPrinter has been taken from the newly
            // connected device.
            processSlipPrint();
        } catch (IOException e) {
            if (e.getMessage().contains("Service discovery failed")) {
                Toast.makeText(this, "Not Connected\n" + printerName + " is unreachable or off otherwise it is connected with other device", Toast.LENGTH_SHORT).show();
            } else if (e.getMessage().contains("Device or resource busy")) {
                Toast.makeText(this, "the device is already connected", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Unable to connect", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onShowPairedPrinters(View view) {

        // Asks the device to pair this fixed printer name before reading the paired list, so that
        // name can appear in the menu.
        MyConstants.m_AemScrybeDevice.pairPrinter("BTprinter0314");
        printerList = MyConstants.m_AemScrybeDevice.getPairedPrinters();
        // An empty list shows an alert rather than an empty menu.
        if (printerList.size() > 0) {
            openContextMenu(view);
        } else {
            showAlert("No Paired Printers found");
        }
    }

    public void onDisconnectDevice(View view) {

        if (MyConstants.m_AemScrybeDevice != null) {
            try {

                MyConstants.m_AemScrybeDevice.disConnectPrinter();
                Toast.makeText(this, "disconnected", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Writes the bitmap as JPEG at quality 100 to VotersDB/c.jpg in the public Pictures folder,
     * overwriting any earlier file. It returns null only when the folder can't be created, and
     * still returns the path if writing fails, because that exception is only printed.
     */
    private String savebitmap(Bitmap bmp) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "VotersDB");
        String TAG = "VotersDB";
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                return null;
            }

        }

        File myImageFile = new File(file.getPath() + File.separator + "c.jpg");
        OutputStream outStream = null;
        try {

            outStream = new FileOutputStream(myImageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("file", "" + myImageFile);
        return file.getPath() + File.separator + "c.jpg";
    }


    public void onPrintImageBT() {
        if (MyConstants.m_AemPrinter == null) {
            showAlert("Printer not connected");
            return;
        }

        try {

            // Four carriage returns before the image and three after it put blank space around the
            // printed picture.
            MyConstants.m_AemPrinter.setCarriageReturn();
            MyConstants.m_AemPrinter.setCarriageReturn();
            MyConstants.m_AemPrinter.setCarriageReturn();
            MyConstants.m_AemPrinter.setCarriageReturn();
            Bitmap bm = BitmapFactory.decodeStream(getAssets().open("aadharAEM.jpg"));
            Bitmap scaledImage = null;
            // A 32-column printer gets a 350-pixel-wide image; any other width setting gets 384
            // pixels, both 140 pixels high.
            if (glbPrinterWidth == 32) {
                scaledImage = Bitmap.createScaledBitmap(bm, 350, 140, false);
            } else
                scaledImage = Bitmap.createScaledBitmap(bm, 384, 140, false);

            MyConstants.m_AemPrinter.printBitImage(scaledImage, getApplicationContext(), (byte) 99);
            MyConstants.m_AemPrinter.setCarriageReturn();
            MyConstants.m_AemPrinter.setCarriageReturn();
            MyConstants.m_AemPrinter.setCarriageReturn();


        } catch (IOException e) {

        }


    }

    @Override
    public void onScanMSR(final String buffer, CardReader.CARD_TRACK cardTrack_type) {
        // The raw buffer and track type are kept for onDecodeCreditData; only the buffer is shown
        // now.
        cardTrackType = cardTrack_type;
        creditData = buffer;

        // The text view is updated inside runOnUiThread, since views must be changed on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText(buffer);
            }
        });

    }

    @Override
    public void onScanDLCard(String buffer) {
        CardReader.DLCardData dlData = m_cardReader.decodeDLData(buffer);

        // Builds one labelled line per decoded licence field, each ending in a newline.
        String name = "NAME:" + dlData.NAME + "\n";
        String swdOf = "SWD Of: " + dlData.SWD_OF + "\n";
        String dob = "DOB: " + dlData.DOB + "\n";
        String dl = "DLNUM: " + dlData.DL_NUM + "\n";
        String issAuth = "ISS AUTH: " + dlData.ISS_AUTH + "\n";
        String doi = "DOI: " + dlData.DOI + "\n";
        String validtp = "VALID TP: " + dlData.VALID_TP + "\n";
        String validntp = "VALID NTP: " + dlData.VALID_NTP + "\n";

        final String data = name + swdOf + dob + dl + issAuth + doi + validtp + validntp;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText(data);
            }
        });

    }

    @Override
    public void onScanRCCard(String buffer) {
        CardReader.RCCardData rcData = m_cardReader.decodeRCData(buffer);
        // Builds three labelled lines from the decoded registration data.
        String regNum = "REG NUM: " + rcData.REG_NUM + "\n";
        String regName = "REG NAME: " + rcData.REG_NAME + "\n";
        String regUpto = "REG UPTO: " + rcData.REG_UPTO + "\n";

        final String data = regNum + regName + regUpto;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText(data);
            }
        });

    }

    @Override
    public void onScanRFD(String buffer) {

        String barcode = "";
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(buffer);
            // Drops the character at index 8, so a 12-character buffer "ABCDEFGH9XYZ" becomes
            // "ABCDEFGHXYZ". A buffer shorter than 9 characters throws, leaving barcode empty, so
            // "ID " and an empty string are printed.
            sb.deleteCharAt(8);

            barcode = sb.toString();
        } catch (Exception e) {

        }
        final String barcodeString = barcode;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText("ID " + barcodeString);
                try {
                    // The printing call runs inside the UI runnable, after the text is shown.
                    MyConstants.m_AemPrinter.print(barcodeString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onScanPacket(String buffer) {

    }

    @Override
    public void onDiscoveryComplete(ArrayList<String> PairedPrinters) {
        // Replaces the menu list with the discovered printers and asks the device to pair each
        // one, logging the status it returns.
        printerList = PairedPrinters;
        for (int cnt = 0; cnt < PairedPrinters.size(); cnt++) {
            String printerName = PairedPrinters.get(cnt);
            String status = MyConstants.m_AemScrybeDevice.pairPrinter(printerName);
            Log.e("STATUS", status);
        }

    }

    public void onDecodeCreditData(View view) {
        if (m_cardReader == null) {
            showAlert("Printer not connected");
            return;
        }

        // creditData is empty until onScanMSR has stored a swipe, so the alert explains that
        // nothing is available to decode.
        if (creditData.length() > 0) {
            creditDetails = m_cardReader.decodeCreditCard(creditData, cardTrackType);
            String cardNum = "cardNumber: " + creditDetails.m_cardNumber;
            String holderName = "HolderName: " + creditDetails.m_AccoundHolderName;
            String expDate = "Expiray Date: " + creditDetails.m_expiryDate;
            String serviceCode = "Service Code: " + creditDetails.m_serviceCode;
            String pvki = "PVKI: " + creditDetails.m_pvkiNumber;
            String pvv = "PVV: " + creditDetails.m_pvvNumber;
            String cvv = "CVV: " + creditDetails.m_cvvNumber;

            String data = cardNum + "\n" + holderName + "\n" + expDate + "\n" + serviceCode + "\n" + pvki + "\n" + pvv + "\n" + cvv;

            showAlert(data);
        } else {
            showAlert("The data is unavailable");
        }

    }

    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or an outside touch; its OK button only closes
        // it.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Stores the socket, writer and address given by the network connection callback and shows the
     * address in editText.
     */
    public void onSuccess(String IPAddress, Socket socketConnection, String port, int nPort, PrintWriter pPrintout) {

        this.txtIP = IPAddress;
        this.printOut = pPrintout;
        this.socketConnection = socketConnection;
        Log.i("PrintWriter", printOut + "");
        Log.i("SocketOut", socketConnection + "'");
        editText.setText(this.txtIP);
        showAlert("Printer Connected " + IPAddress);
    }

    public void onError(String resStatus) {
        showAlert("Please try again...  " + resStatus);

    }


    // Maps the UTF-8 bytes of Devanagari text to the printer's Hindi glyph codes in nUnicodeByte and returns their count.
    public int ConvertHindiBytes(String cTexts, byte[] nUnicodeByte) {
        // Output position in nUnicodeByte; in the first pass a byte counts only when vCheck is 1
        // at the end of its step.
        int counter = 0;
        int k = 0;
        byte tempUnicodeByte[];
        int vCheck = 0;
        int vCheck2 = 0;
        int vShift = 0;
        int vLength = 0;
        // Takes the string's bytes in the platform default charset and walks them one at a time.
        byte[] unicodeByte = cTexts.getBytes();
        // Fixed scratch buffer for the second and third passes; output longer than 1000 bytes
        // overruns it, and nUnicodeByte must also be large enough for the result.
        tempUnicodeByte = new byte[1000];


        // The first pass keeps bytes 1 to 126 as they are. For each three-byte group starting with
        // -32 it keeps only the last byte, adding 64 when the middle byte was -91. vLength passes
        // the position in the group from one byte to the next. For example, -32, -91, -128 leaves
        // -64, while -32, -92, -107 leaves -107.
        while (k < unicodeByte.length) {
            int nextLength = 2;

            // The bounds exclude 0 and 127, which fall to the branch at 475 and are not counted.
            if ((unicodeByte[k] > 0) && (unicodeByte[k] < 127))       //English
            {
                nUnicodeByte[counter] = unicodeByte[k];
                nextLength = vLength;
                vCheck = 1;
                vShift = 0;
                vCheck2 = 0;
            } else if (unicodeByte[k] == -32) {
                vCheck = 0;
                vShift = 0;
                vCheck2 = 0;
                nextLength = 1;
            } else if (unicodeByte[k] == -91) {
                if (vLength == 1) {
                    vCheck = 0;
                    vShift = 1;
                    vCheck2 = 0;
                } else if (vLength != 2) {
                    nextLength = vLength;
                    vCheck = 0;
                } else {
                    nextLength = vLength;
                    vCheck = 0;
                    vCheck2 = 1;
                }

            } else if (unicodeByte[k] == -92) {
                if (vLength == 1) {
                    vCheck = 0;
                    vShift = 0;
                    vCheck2 = 0;
                } else if (vLength != 2) {
                    nextLength = vLength;
                    vCheck = 0;
                } else {
                    nextLength = vLength;
                    vCheck = 0;
                    vCheck2 = 1;
                }

            } else if (unicodeByte[k] >= 0) {
                nextLength = vLength;
                vCheck = 0;
            } else {
                nextLength = vLength;
                vCheck = 0;
                vCheck2 = 1;
            }

            // Stores the byte chosen for keeping, shifted or not, counts it and resets the state
            // so the next byte starts fresh.
            if (vCheck2 == 1) {
                if (vShift == 1) {
                    nUnicodeByte[counter] = (byte) (unicodeByte[k] + 128 - 64);
                } else {

                    nUnicodeByte[counter] = unicodeByte[k];
                }
                vCheck = 1;
                vShift = 0;
                vCheck2 = 0;
                nextLength = 0;
            }

            if (vCheck == 1)
                counter++;
            k++;
            vLength = nextLength;

        }
        // The second pass copies into tempUnicodeByte. It expands three bytes into two-byte pairs
        // starting with -123 and collapses each listed three-byte pattern with -51 in the middle
        // into one byte. The k += 2 plus the k++ at the end skips the whole pattern, and counter -
        // k > 2 guarantees that k + 2 is in range.
        int u = 0;
        k = 0;
        while (k < counter) {

            if (nUnicodeByte[k] == -108) {
                tempUnicodeByte[u] = -123;
                u++;
                tempUnicodeByte[u] = -52;

            } else if (nUnicodeByte[k] == -109) {
                tempUnicodeByte[u] = -123;
                u++;
                tempUnicodeByte[u] = -53;

            } else if (nUnicodeByte[k] == -122) {
                tempUnicodeByte[u] = -123;
                u++;
                tempUnicodeByte[u] = -66;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -107) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -73)) {

                tempUnicodeByte[u] = -87;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -107) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -80)) {

                tempUnicodeByte[u] = -124;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -105) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -80)) {

                tempUnicodeByte[u] = -122;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -105) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -81)) {

                tempUnicodeByte[u] = -114;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -86) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -80)) {

                tempUnicodeByte[u] = -115;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -97) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -80)) {

                tempUnicodeByte[u] = -69;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -92) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -80)) {

                tempUnicodeByte[u] = -111;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -92) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -92)) {

                tempUnicodeByte[u] = -116;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -74) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -80)) {

                tempUnicodeByte[u] = -79;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -90) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -80)) {

                tempUnicodeByte[u] = -108;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -90) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -75)) {

                tempUnicodeByte[u] = -70;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -90) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -81)) {

                tempUnicodeByte[u] = -119;
                k += 2;

            } else if (counter - k > 2 && (nUnicodeByte[k] == -71) && (nUnicodeByte[k + 1] == -51) && (nUnicodeByte[k + 2] == -81)) {

                tempUnicodeByte[u] = -110;
                k += 2;

            } else if ((counter - k) > 2 && (nUnicodeByte[k] == -80) && (nUnicodeByte[k + 1] == -51)) {


                tempUnicodeByte[u] = nUnicodeByte[k + 2];
                u++;
                if (counter - k > 3) {
                    if (nUnicodeByte[k + 3] == -66 || nUnicodeByte[k + 3] == -65 || nUnicodeByte[k + 3] == -64) {
                        tempUnicodeByte[u] = nUnicodeByte[k + 3];
                        u++;
                        k++;
                    }
                }
                tempUnicodeByte[u] = -67;

                k += 2;

            } else if (((counter - k) > 1) && (nUnicodeByte[k] == -80) && (nUnicodeByte[k + 1] == -63)) {
                tempUnicodeByte[u] = -76;
                k++;
            } else if (((counter - k) > 1) && (nUnicodeByte[k] == -80) && (nUnicodeByte[k + 1] == -62)) {
                tempUnicodeByte[u] = -77;
                k++;
            } else {
                tempUnicodeByte[u] = nUnicodeByte[k];
            }
            u++;
            k++;

        }


        // The third pass moves each -65 before the byte that precedes it. If the byte two back was
        // -51, it moves further, so A, -51, B, -65 becomes -65, A, -51, B; the i > 2 check keeps i
        // - 3 in range.
        for (int i = 0; i < u; i++) {
            if (i > 0 && tempUnicodeByte[i] == -65) {
                tempUnicodeByte[i] = tempUnicodeByte[i - 1];
                tempUnicodeByte[i - 1] = -65;
                if (i > 2 && tempUnicodeByte[i - 2] == -51) {
                    byte b = tempUnicodeByte[i - 3];
                    tempUnicodeByte[i - 3] = -65;
                    tempUnicodeByte[i - 2] = b;
                    tempUnicodeByte[i - 1] = -51;

                }
            }
        }




        // The fourth pass copies back into nUnicodeByte and inserts -60 after the byte that
        // follows each -65: -65, X, Y becomes -65, X, -60, Y. counter1 counts bytes written since
        // the last -65 and resets to 0 after each insertion.
        int counter1 = 0;
        boolean newFlag = false;
        counter = 0;

        for (k = 0; k < u; k++) {
            if (counter1 == 2) {
                nUnicodeByte[counter++] = -60;
                counter1 = 0;

            }

            nUnicodeByte[counter++] = tempUnicodeByte[k];
            if (newFlag && counter1 > 0)
                counter1++;
            if (tempUnicodeByte[k] == -65) {
                counter1 = 1;
                newFlag = true;

            }
        }


        // Covers a -65 and one byte at the very end: -65, X becomes -65, X, -60.
        if (counter1 == 2) {

            nUnicodeByte[counter++] = -60;

        }
        // Only this many leading bytes of nUnicodeByte are valid output.
        return counter;
    }

    protected void selectImageFromSDCard() {

        // The file picker opens in the DIR folder at the root of external storage.
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog(this, mPath);
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {

            public void fileSelected(File file) {

                String imagePath = file.toString();
                // The extension is the text after the last dot; a path without a dot yields the
                // whole path, which fails the check below.
                String fileType[] = imagePath.split("\\.");
                String ext = fileType[fileType.length - 1];

                // Matching is exact, so mixed case such as "Jpg" is rejected as invalid.
                List<String> imageType = Arrays.asList(
                        "png", "jpg", "bmp", "PNG", "JPG", "BMP");

                if (imageType.contains(ext))
                    printRasterImageBT(imagePath);
                else
                    Toast.makeText(getApplicationContext(), "invalid file type", Toast.LENGTH_LONG).show();
            }
        });

        fileDialog.showDialog();
    }

    protected void printRasterImageBT(String imagePath) {
        if (MyConstants.m_AemPrinter == null) {
            showAlert("Printer not connected");
            return;
        }
        File imagefile = new File(imagePath);
        // A missing file or one that doesn't decode to a bitmap prints nothing and shows no
        // message.
        if (imagefile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                RasterBT(bitmap);
            }

        }
    }


    protected void RasterBT(Bitmap rasterBmp) {
        try {

            // Two carriage returns separate the raster image from whatever was printed before it.
            MyConstants.m_AemPrinter.setCarriageReturn();
            MyConstants.m_AemPrinter.setCarriageReturn();
            MyConstants.m_AemPrinter.printImage(rasterBmp);
        } catch (final IOException e) {
            // The print task calls this off the UI thread, where a dialog cannot be made.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("IO EX:  " + e.toString());
                }
            });
        }
    }


    private void connectToPrinter() {
    }

    /**
     * Fills a message template from the database for one voter. With message set it tries template
     * 2 and falls back to template 1 when that is empty or throws; otherwise it uses template 1.
     * The family section calls it with message false, so the candidate and symbol are blank. Any
     * exception, including a null voter field passed to replace, shows a toast and returns an
     * empty string.
     */
    private String createMessage(boolean testMSg, boolean message, boolean title, VoterInfo info) {

        String msg = "";
        try {
            String allmessage = "";
            if (message) {
                try {
                    allmessage = mydb.getMessage(2);
                } catch (Exception ignored) {
                }
            }
            if (allmessage.isEmpty()) {
                allmessage = mydb.getMessage(1);
            }

            //Normal Printing
            allmessage = allmessage.replace("#NAME#", info.vname);
            // #WARD# gets the candidateWard string resource, or the polling station id when that
            // resource is empty.
            if (getResources().getString(R.string.candidateWard).isEmpty()) {
                allmessage = allmessage.replace("#WARD#", String.valueOf(info.psid));
            } else {
                allmessage = allmessage.replace("#WARD#", getResources().getString(R.string.candidateWard));
            }

            allmessage = allmessage.replace("#BOOTHID#", String.valueOf(info.psid));
            allmessage = allmessage.replace("#SRNO#", String.valueOf(info.voterno));
            allmessage = allmessage.replace("#ADDRESS#", info.partbname);
            allmessage = allmessage.replace("#CARDNO#", info.vcard);
            allmessage = allmessage.replace("#POLLINGSTATION#", info.psname);

            // Candidate name and symbol are filled in only when the header preference and the
            // message flag are both on; otherwise the placeholders are removed.
            if (useHeader && message) {
                allmessage = allmessage.replace("#CANDIDATE#", getResources().getString(R.string.candidate_name));
                allmessage = allmessage.replace("#SYMBOL#", getResources().getString(R.string.candidateSymbol));
            } else {
                allmessage = allmessage.replace("#CANDIDATE#", "");
                allmessage = allmessage.replace("#SYMBOL#", "");
            }

            // Joins the two numbers with a slash, so part 12 and serial 345 give "12/345"; the
            // #PREVIOUS# value below is built the same way.
            String assembly = String.valueOf(info.basepartid) + "/" + String.valueOf(info.baseserial);
            allmessage = allmessage.replace("#ASSEMBLY#", assembly);

            assembly = String.valueOf(info.previousward) + "/" + String.valueOf(info.previousserial);
            allmessage = allmessage.replace("#PREVIOUS#", assembly);

            allmessage = allmessage.replace("#FAMILY#", "");
            return allmessage;
        } catch (final Exception ex) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), ex.getMessage().trim(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return msg;
    }

    /**
     * Does all printer output on a background thread so that the sleeps between sends don't block
     * the UI; every user message is posted back through runOnUiThread.
     */
    class PrintBgAsync extends AsyncTask<Void, Integer, String> {

        String TAG = getClass().getSimpleName();

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Log.d(TAG + " PreExceute", "On pre Exceute......");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                // A print date row (day-month-year with dashes) is recorded in tbl_printDetails
                // only for voters with a positive id.
                if (voterInfo._id > 0) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    String printedDate = sdf.format(cal.getTime());
                    HashMap<String, String> queryValues = new HashMap<>();
                    queryValues.put("pdate", printedDate);
                    queryValues.put("voterid", String.valueOf(voterInfo._id));
                    mydb.insertRecord(queryValues, "tbl_printDetails");
                }


                // The header image comes from header.jpg in the app's files folder when it exists
                // and opens; otherwise the bundled header drawable is used.
                if (useHeader) {
                    File imgFile = new File(ctx.getFilesDir() + "/header.jpg");
                    Bitmap headerImage = null;
                    if (imgFile.exists()) {

                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        try (FileInputStream header = new FileInputStream(imgFile)) {
                            headerImage = BitmapFactory.decodeStream(header, null, options);
                        } catch (FileNotFoundException e) {
                            headerImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.header);
                        }
                    } else {
                        headerImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.header);
                    }

                    // RasterBT handles its own printer IOException, so a failed header still lets
                    // the slip text print.
                    RasterBT(headerImage);
                    MyConstants.m_AemPrinter.setLineFeed(2);
                    // Waits 100 ms after the header before sending the text; the text waits 1000
                    // ms and each family block 500 ms.
                    Thread.sleep(100);
                }


                // Prints the current editText contents, which processSlipPrint filled from the MSG
                // extra and a scan callback may since have replaced.
                String textToPrint = editText.getText().toString();
                // Empty text shows an alert and skips the text and family sections; the header, if
                // enabled, has already been printed.
                if (textToPrint.isEmpty()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlert("Write Text");
                        }
                    });

                } else {
                    try {
                        MyConstants.m_AemPrinter.printTextAsImage(textToPrint);
                        MyConstants.m_AemPrinter.setLineFeed(3);
                        Thread.sleep(1000);
                        // The family section prints only when both the PRINT_FAMILY preference and
                        // the USEFAMILY extra ask for it.
                        if (printFamily && famPrint) {
                            MyConstants.m_AemPrinter.printTextAsImage("------------------------\nFAMILY\n------------------------");
                            MyConstants.m_AemPrinter.setLineFeed(3);
                            // When no family JSON was given, familyresults is null here and the
                            // loop throws, which the catch below only prints.
                            for (VoterInfo info : familyresults) {
                                String text = createMessage(false, false, false, info) + "------------------------";
                                MyConstants.m_AemPrinter.printTextAsImage(text);
                                MyConstants.m_AemPrinter.setLineFeed(3);
                                Thread.sleep(500);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }


            } catch (final Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert("Print failed:  " + ex.toString());
                    }
                });
            }
            // The result string is only logged by onPostExecute.
            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... a) {
            super.onProgressUpdate(a);
            Log.d(TAG + " onProgressUpdate", "You are in progress update ... " + a[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG + " onPostExecute", "" + result);
        }
    }


}
