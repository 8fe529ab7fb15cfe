/*
 * Sets up the shared starting state for the app's Robolectric tests and offers helpers to step,
 * wait and read the screen. phone runs before each test: it grants permissions, sets the device
 * id, routes AsyncTasks to one background thread and resets static state an earlier test may have
 * left. Tests call settle and await to let background work and main-thread callbacks finish.
 */
package com.cybelio.etech.sarkar_207ml;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Starts the app as a user's phone would: permissions granted and a device id. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String IMEI = "356938035643809";
    /**
     * Includes BLUETOOTH_CONNECT, so Bluetooth calls pass their permission check.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.BLUETOOTH_CONNECT};

    Application app;
    ExecutorService background;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        // A single thread runs every AsyncTask in order, which lets settle wait for all of them by
        // queueing an empty task behind them.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // MyConstants' static fields can carry over from an earlier test, so the ones the screens
        // depend on are set back here.
        MyConstants.curLang = "en-US";
        MyConstants.imeiNumber = "";
        MyConstants.m_AemPrinter = null;
        MyConstants.blockedApp = false;
        // keyAsked is private and static in HomeActivity, so reflection resets it; renaming that
        // field makes every test fail with NoSuchFieldException.
        java.lang.reflect.Field keyAsked = HomeActivity.class.getDeclaredField("keyAsked");
        keyAsked.setAccessible(true);
        keyAsked.set(null, false);
    }

    /** Bonds a printer named BTprinter0314 to the phone's Bluetooth adapter. */
    static BluetoothDevice bondPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("BTprinter0314");
        // The printer becomes the only bonded device, so a pairing list shows just this one entry.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    /** Lets background tasks finish and the main thread run what they posted. */
    void settle() {
        // Three rounds, because a task that ends may post main-thread work that queues another
        // task. Each round waits for the background queue, then drains the main looper.
        for (int i = 0; i < 3; i++) {
            try {
                background.submit(() -> { }).get();
            } catch (Exception e) {
                // An interrupted wait becomes a test failure rather than a checked exception.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits up to ten seconds for work on other threads, such as a network answer. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds. It returns quietly when time runs out,
        // so the caller must assert the condition afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen that the app started last. */
    String lastStarted() {
        Intent last = shadowOf(app).getNextStartedActivity();
        // The first call hands back the latest start; draining the rest means a later call sees
        // only screens started after this one.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the earlier ones
        }
        return last == null ? null : last.getComponent().getClassName();
    }

    /** Taps a dialog's button; the dialog hands the tap on through the main thread. */
    static void tap(Dialog dialog, int button) {
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        // Idling the main looper runs the click handler the button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean showedToast(String text) {
        return ShadowToast.showedToast(text);
    }

    /** All the text that a view tree shows. */
    static String text(View view) {
        StringBuilder all = new StringBuilder();
        // Empty TextViews still add a line break, so blank lines may appear between texts.
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
