/*
 * Drives HomeActivity under Robolectric the way a user would: tapping grid cells found by their
 * label, choosing drawer items, pressing back, switching the GPS provider and running the
 * activity's lifecycle. Each test then checks what the action left behind: the next started
 * intent, the saved language, dialogs, toasts or the printer link. The helpers read the activity's
 * own view tree and Robolectric's shadows, while app, startHome and the dialog, tap, toast and
 * lastStarted helpers come from AppTestBase. Started intents sit in one queue on the application's
 * shadow, and started() takes the next one off it, so each test reads them in the order its taps
 * made them.
 */
package com.cybelio.etech.sarkar_207ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

/** The home screen's navigation side, as a user taps. */
public class HomeActivityTest extends AppTestBase {

    /**
     * Finds the first view in the main frame's tree whose text contains the title, ignoring case,
     * and clicks its parent, the cell that holds the label. A title found nowhere fails with an
     * index error, and a title that is part of an earlier cell's label would click that cell
     * instead.
     */
    static void tapCell(HomeActivity home, String title) {
        ArrayList<View> found = new ArrayList<>();
        home.findViewById(R.id.main_frame).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /**
     * The labels of the grid as one string; the tests expect each label followed by a newline, in
     * grid order.
     */
    static String menu(HomeActivity home) {
        return text(home.findViewById(R.id.main_frame));
    }

    /**
     * Returns and removes the next intent in the application shadow's queue of started activities,
     * or null when none is left, in which case the callers' getComponent or getAction fails.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs a second of frames: Robolectric draws none, so the drawer's slide is stepped here. */
    static void frames(DrawerLayout drawer) {
        // Sixty steps of 16 ms move the main looper's clock about 960 ms, and computeScroll after
        // each step advances the drawer's settling so that a close reaches the fully closed state.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // Runs the tasks due at the clock's final time, so anything the last step posted has run
        // before the test reads the drawer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The launcher intent must resolve to HomeActivity, and the grid shows six cells plus a last
     * cell labelled in the other language. Each tap must start exactly one screen. Search and
     * Survey both open SearchActivity and differ only by the nextForm extra, which is "Survey" for
     * the Survey cell (index 2) and absent for every other cell.
     */
    @Test
    public void launcherShowsTheGridMenuWhoseCellsOpenTheirScreens() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        HomeActivity home = startHome();
        assertEquals("Search\nReports\nSurvey\nGraphs\nSettings\nRegistration\nमराठी\n", menu(home));
        lastStarted();
        String[] titles = {"Search", "Reports", "Survey", "Graphs", "Settings", "Registration"};
        Class<?>[] screens = {SearchActivity.class, YadiActivity.class, SearchActivity.class, GraphMenuActivity.class,
                SuvidhaActivity.class, SurveyRegistrationActivity.class};
        // titles and screens are parallel arrays, so index i pairs a label with the class its tap
        // must start; for example, i = 3 pairs Graphs with GraphMenuActivity.
        for (int i = 0; i < titles.length; i++) {
            tapCell(home, titles[i]);
            Intent intent = started();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(i == 2 ? "Survey" : null, intent.getStringExtra("nextForm"));
        }
    }

    /**
     * Tapping मराठी stores mr-IN under langPref, finishes the activity and starts HomeActivity
     * again. The restarted screen shows Marathi labels, with the toggle now reading English, and
     * tapping that sets MyConstants.curLang to en-US so the next start is in English again.
     */
    @Test
    public void languageCellTogglesEnglishAndMarathi() {
        HomeActivity home = startHome();
        tapCell(home, "मराठी");
        assertEquals("mr-IN", PreferenceManager.getDefaultSharedPreferences(app).getString("langPref", ""));
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(), lastStarted());
        home = startHome();
        assertEquals("शोधा\nरिपोर्ट्स\nसर्व्हे\nग्राफ्स\nसेटिंग\nरजिस्ट्रेशन\nEnglish\n", menu(home));
        tapCell(home, "English");
        assertEquals("en-US", MyConstants.curLang);
        assertTrue(menu(startHome()).startsWith("Search\n"));
    }

    /**
     * For each saved language, the grid's first label is in that language and the toggle reads
     * English; tapping it writes en-US back to langPref.
     */
    @Test
    public void savedLanguagesStartInTheirTitlesAndLeadBackToEnglish() {
        String[][] languages = {{"gu-IN", "સેર્ચ"}, {"te-IN", "శోధన"}, {"in-ID", "pencarian"}};
        for (String[] language : languages) {
            // commit writes synchronously before startHome reads the preference, and each pass
            // overwrites the en-US that the previous pass left behind.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("langPref", language[0]).commit();
            HomeActivity home = startHome();
            assertTrue(menu(home).startsWith(language[1] + "\n"));
            tapCell(home, "English");
            assertEquals("en-US", PreferenceManager.getDefaultSharedPreferences(app).getString("langPref", ""));
        }
    }

    /**
     * For each drawer item, the drawer must close and one matching screen must start. items,
     * screens and extras are parallel arrays, so index 5, nav_Image, must open
     * WhatsappBroadcastActivity with IMAGE.
     */
    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        HomeActivity home = startHome();
        lastStarted();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        NavigationView navigation = home.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_sms, R.id.nav_createGroup, R.id.nav_allocateGroup, R.id.nav_digitalSlip, R.id.nav_TextSMS,
                R.id.nav_Image, R.id.nav_Audio, R.id.nav_Video, R.id.nav_textSlip};
        String[] screens = {"SMSAPIActivity", "GroupCreationActivity", "GroupAllocationActivity", "WhatsappBroadcastActivity",
                "SamparkBroadcastActivity", "WhatsappBroadcastActivity", "WhatsappBroadcastActivity",
                "WhatsappBroadcastActivity", "SamparkBroadcastActivity"};
        String[] extras = {null, null, null, "DIGITALSLIP", "NORMAL", "IMAGE", "AUDIO", "VIDEO", "SLIP"};
        for (int i = 0; i < items.length; i++) {
            // Opening without animation puts the drawer fully open at once, but the close after an
            // item is chosen is animated, which is why frames() runs before the drawer is checked.
            drawer.openDrawer(GravityCompat.START, false);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            // performIdentifierAction hands the item to the navigation view's selection listener
            // as a tap would.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            frames(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            Intent intent = started();
            // Screens are named relative to the test's package, which is the app's package.
            assertEquals(getClass().getPackage().getName() + "." + screens[i], intent.getComponent().getClassName());
            String extra = intent.getStringExtra("WHATSAPPTYPE");
            // WHATSAPPTYPE is read first and SMSTYPE is the fallback, so either key may carry the
            // value; the first three items must carry neither.
            assertEquals(extras[i], extra != null ? extra : intent.getStringExtra("SMSTYPE"));
        }
    }

    /**
     * With the drawer open, back only closes it and asks nothing. With the drawer closed, back
     * asks "Do you want to exit?": No leaves the activity running and Yes finishes it.
     */
    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() {
        HomeActivity home = startHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        home.onBackPressed();
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(text(dialog().getWindow().getDecorView()).contains("Do you want to exit?"));

        home.onBackPressed();
        assertTrue(text(dialog().getWindow().getDecorView()).contains("Do you want to exit?"));
        tap(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    /**
     * HomeActivity registers itself for location updates on start. Switching the GPS provider off
     * on the shadow must bring a "Turn On GPS" dialog, and Yes must start the location source
     * settings screen. Switching GPS back on must toast "Gps turned on " with its trailing space,
     * which the exact comparison requires.
     */
    @Test
    public void gpsOffAsksToTurnOnYesOpensLocationSettingsAndOnToasts() {
        HomeActivity home = startHome();
        LocationManager location = app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(location).getRequestLocationUpdateListeners().contains(home));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Idling lets the main-thread work posted after the provider change run before the dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Turn On GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Tapping Yes is timed against the real clock and must return within 30 seconds.
        long tapped = System.nanoTime();
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Duration.ofNanos(System.nanoTime() - tapped).getSeconds() < 30);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gps turned on ", toast());
    }

    /**
     * Starting HomeActivity after bondPrinter must put a new object into
     * MyConstants.m_AemScrybeDevice, checked by identity rather than equality. Connecting to the
     * bonded printer named BTprinter0314 must give a live link, and destroying the activity must
     * leave that device disconnected.
     */
    @Test
    public void homeCreatesThePrinterLinkAndEndsItWhenDestroyed() throws Exception {
        bondPrinter();
        Object before = MyConstants.m_AemScrybeDevice;
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        assertNotSame(before, MyConstants.m_AemScrybeDevice);
        // connectToPrinter throws IOException when no bonded device has this name, which fails the
        // test.
        MyConstants.m_AemScrybeDevice.connectToPrinter("BTprinter0314");
        assertTrue(MyConstants.m_AemScrybeDevice.BtConnStatus());
        // Pause, stop and destroy run in Android's order, so any teardown the activity does at any
        // of these steps has run before the status is read.
        controller.pause().stop().destroy();
        assertFalse(MyConstants.m_AemScrybeDevice.BtConnStatus());
    }
}
