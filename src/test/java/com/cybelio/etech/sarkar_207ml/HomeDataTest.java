/*
 * Checks the data side of HomeActivity's start-up under Robolectric. This covers unpacking the
 * sqdb.db3 database, and importing it from a zip or sending the user to DbDownload depending on
 * the _dlUrl preference. It also covers blocking when tbl_settings marks the app inactive, the
 * registration key dialog, the validation server's answer, loading booth rows, and the answers to
 * permission requests. Tests call startHome again where the second start must see what the first
 * left, since the database file, the default preferences and MyConstants statics persist between
 * starts within a test. The sql and count helpers open the database file directly and close it
 * after each use.
 */
package com.cybelio.etech.sarkar_207ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import validationserver.ValidationServer;

/** The home screen's data side: database setup and import, blocked app, licence, app user, booth data. */
public class HomeDataTest extends AppTestBase {

    /**
     * The default preferences, where the tests seed _dlUrl and langPref and read them back.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The app's database path; the file exists only after a start has set it up.
     */
    File database() {
        return app.getDatabasePath("sqdb.db3");
    }

    /**
     * Flag 0 is OPEN_READWRITE without CREATE_IF_NECESSARY, so this throws if no start has created
     * the file yet; the database is closed after the one statement.
     */
    void sql(String statement) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database().getPath(), null, 0);
        db.execSQL(statement);
        db.close();
    }

    /**
     * queryNumEntries counts every row of the table, the same as SELECT COUNT(*).
     */
    long count(String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database().getPath(), null, 0);
        long rows = android.database.DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return rows;
    }

    static String shown(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first EditText in child order. For a view that is not a ViewGroup
     * the loop ends at once, and null comes back when the tree has no EditText.
     */
    static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The first start unpacks the database, leaves no DownloadedZip folder on external storage and
     * goes on to the registration dialog. A row written between starts must survive the second
     * start, so the count stays 1; it would not if the second start unpacked the zip again.
     */
    @Test
    public void firstStartUnzipsTheDatabaseAndLaterStartsKeepIt() {
        startHome();
        assertTrue(database().exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DownloadedZip").exists());
        assertTrue(shown(dialog()).contains("Registration"));
        sql("INSERT INTO tbl_printDetails (pdate, voterid) VALUES ('01-01-2026', '1')");
        startHome();
        assertEquals(1, count("tbl_printDetails"));
    }

    @Test
    public void failedSetupNeedsDatabaseAndOkCloses() {
        // An existing DownloadedZip directory makes this first start's setup fail, and the OK
        // button of the "Need Database" dialog finishes the activity.
        new File(Environment.getExternalStorageDirectory(), "DownloadedZip").mkdirs();
        HomeActivity home = startHome();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(dialog).contains("Need Database"));
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    /**
     * "Import" in _dlUrl makes the start import from androidSarkar.zip on external storage. With
     * no such file it toasts the error; with the asset dbs.zip copied there it toasts success and
     * fills the database. Either way _dlUrl is reset to "". A URL in _dlUrl with no database sends
     * the user to DbDownload.
     */
    @Test
    public void importUnzipsAndroidSarkarZipOrSaysWhyNot() throws Exception {
        prefs().edit().putString("_dlUrl", "Import").commit();
        startHome();
        assertEquals("Error while Data Import", toast());
        assertEquals("", prefs().getString("_dlUrl", null));

        // Files.copy fails if the target already exists, so the zip is copied only once in this
        // test.
        try (InputStream zip = app.getAssets().open("dbs.zip")) {
            Files.copy(zip, new File(Environment.getExternalStorageDirectory(), "androidSarkar.zip").toPath());
        }
        prefs().edit().putString("_dlUrl", "Import").commit();
        startHome();
        assertEquals("Data Imported", toast());
        assertTrue(database().length() > 0);
        assertEquals("", prefs().getString("_dlUrl", null));

        // Deleting the database makes the next start need one again, and this time _dlUrl holds a
        // URL rather than "Import".
        database().delete();
        prefs().edit().putString("_dlUrl", "http://127.0.0.1/db.zip").commit();
        startHome();
        assertEquals(DbDownload.class.getName(), lastStarted());
    }

    @Test
    public void inactiveAppIsBlockedAndOkCloses() {
        startHome();
        // Setting vale of row 3 of tbl_settings to Inactive is enough for the next start to block
        // the app. The first start had to run so that the table exists.
        sql("UPDATE tbl_settings SET vale = 'Inactive' WHERE _id = 3");
        HomeActivity home = startHome();
        Dialog blocked = dialog();
        assertTrue(shown(blocked).contains("This Application is Blocked"));
        tap(blocked, DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    /**
     * A wrong key, QQQQQ, brings "Need Registration"; its OK finishes the activity and stores no
     * licence, so getLicense stays "". The request code follows the device id: with imeiNumber
     * cleared and the telephony shadow's id set to 9876543210, the next start shows a code
     * containing 98765.
     */
    @Test
    public void registrationAsksForTheKeyOfTheDevicesRequestCode() {
        HomeActivity home = startHome();
        AlertDialog registration = (AlertDialog) dialog();
        assertTrue(shown(registration).contains("Request Code: 56438"));
        input(registration.getWindow().getDecorView()).setText("QQQQQ");
        tap(registration, DialogInterface.BUTTON_POSITIVE);
        AlertDialog refused = (AlertDialog) dialog();
        assertTrue(shown(refused).contains("Need Registration"));
        tap(refused, DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        assertEquals("", new MyDbHelper(app).getLicense());

        // Cleared so that the next start takes the id from the telephony shadow set below.
        MyConstants.imeiNumber = "";
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager.class));
        phone.setDeviceId("9876543210");
        startHome();
        assertTrue(shown(dialog()).contains("Request Code: 98765"));
    }

    /**
     * ValidationServer.start(0) binds a port the system picks, and loginUrl is pointed at it. Home
     * starts AppRegistrationActivity for a result, and handing back RESULT_OK starts validation.
     * The server's refusal finishes the activity with a toast, leaves getAppValidity true, and
     * makes the next start show the blocked dialog.
     */
    @Test
    public void validationServerRefusalBlocksTheApp() throws Exception {
        HttpServer server = ValidationServer.start(0);
        MyConstants.loginUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            HomeActivity home = startHome();
            Intent registration = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(AppRegistrationActivity.class.getName(), registration.getComponent().getClassName());
            shadowOf(home).receiveResult(registration, Activity.RESULT_OK, null);
            // The finish is waited for with await rather than checked right after receiveResult.
            await(home::isFinishing);
            assertEquals("This application is blocked by Administrator", toast());
            assertTrue(new MyDbHelper(app).getAppValidity());
            startHome();
            assertTrue(shown(dialog()).contains("This Application is Blocked"));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void validationWithoutServerOrPhoneStateFails() throws Exception {
        // A free port is taken and closed at once, so nothing listens there and the validation
        // request cannot connect.
        try (ServerSocket free = new ServerSocket(0)) {
            MyConstants.loginUrl = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
        HomeActivity home = startHome();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await(() -> "Error In Network Communication".equals(toast()));
        assertEquals("Error In Network Communication", toast());
        // A network error only toasts and leaves the activity running, unlike a refusal.
        assertFalse(home.isFinishing());

        // Without READ_PHONE_STATE and with no cached imeiNumber, the start toasts the permission
        // message and finishes.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MyConstants.imeiNumber = "";
        home = startHome();
        assertTrue(showedToast("Cannot Read Phone State. Please allow all permissions"));
        assertTrue(home.isFinishing());
    }

    /**
     * getPollingData is an inner class of HomeActivity, built on the activity itself. Once settle
     * has let its work run, tbl_booth holds three rows and the success toast is shown.
     */
    @Test
    public void pollingDataAppliesTheBoothRows() {
        HomeActivity home = startHome();
        home.new getPollingData(home).execute();
        settle();
        assertEquals("Booth Applied Successfully", toast());
        assertEquals(3, count("tbl_booth"));
    }

    /**
     * With external storage writes denied, the start creates no database and asks for the
     * permission with request code 27. For code 9 (phone state), a denial toasts that sync will
     * not work and a grant fills imeiNumber with the base class's IMEI. A denial for code 27
     * toasts and finishes the activity.
     */
    @Test
    public void permissionAnswers() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = startHome();
        assertFalse(database().exists());
        assertEquals(27, shadowOf(home).getLastRequestedPermission().requestCode);
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        home.onRequestPermissionsResult(9, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{denied});
        assertEquals("Synch Options will not work until you allow Phone State Read Permission", toast());
        MyConstants.imeiNumber = "";
        home.onRequestPermissionsResult(9, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{granted});
        // imeiNumber was cleared just before, so this value can come only from handling the grant.
        assertEquals(IMEI, MyConstants.imeiNumber);
        home.onRequestPermissionsResult(27, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{denied});
        assertEquals("Need External storage access Permission to continue", toast());
        assertTrue(home.isFinishing());
    }
}
