/*
 * Drives the app under Robolectric as a runnable demo rather than a check. It grants every
 * permission the app asks for, gives the phone a device id, and launches the home screen and then
 * the printer screen with a voter slip. For each screen it prints the text, drawer items, latest
 * dialog, toast and next started screen. settle pumps the main looper between steps so posted work
 * appears, and nothing is asserted.
 */
package com.cybelio.etech.sarkar_207ml;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its host and prints what the screens show: the user allows
 * the permissions the app asks for, and the phone has a device id. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so no permission prompt interrupts the launch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // Gives the app a device id to read, as a real phone would.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");

        // setup takes the activity through create, start and resume before its views are read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        System.out.println("== HomeActivity");
        System.out.println("Toolbar: " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Grid menu: " + text(home.findViewById(R.id.main_frame)));
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            items.append(drawer.getItem(i).getTitle()).append(" | ");
        }
        System.out.println("Drawer: " + items);
        show(home);

        // VINFO carries the voter as JSON using VoterInfo's field names; MSG is the slip text,
        // with its lines split by newlines.
        Intent slip = new Intent(app, AEMBTPrinterActivity.class)
                .putExtra("VINFO", "{\"_id\":1,\"vname\":\"Asha Patil\",\"psid\":12,\"voterno\":345,\"partbname\":\"Main Road\","
                        + "\"vcard\":\"ABC1234567\",\"psname\":\"Zilla Parishad School\"}")
                .putExtra("MSG", "Asha Patil\nBooth 12, Sr No 345\nधन्यवाद!");
        AEMBTPrinterActivity printer = Robolectric.buildActivity(AEMBTPrinterActivity.class, slip).setup().get();
        settle();
        System.out.println("== AEMBTPrinterActivity");
        System.out.println("Screen: " + text(printer.getWindow().getDecorView()));
        show(printer);
    }

    /**
     * Remembers the last dialog printed, so show prints a dialog only once even if it is still the
     * latest on a later call.
     */
    private static Dialog shown;

    private static void show(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != shown) {
            shown = dialog;
            System.out.println("Dialog: " + text(dialog.getWindow().getDecorView()));
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns, so each start is reported once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Started: " + next.getComponent().getShortClassName());
        }
    }

    /**
     * Twenty rounds of 100 ms give background threads about two seconds to post their results, and
     * each round runs what is queued on the main looper.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        // Walks the tree depth-first, skipping empty TextViews and turning newlines into spaces;
        // "Asha" then a newline then "Booth 12" becomes "Asha Booth 12 | ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append(((TextView) view).getText().toString().replace('\n', ' ')).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
