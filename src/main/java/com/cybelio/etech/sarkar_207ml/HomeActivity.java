/*
 * Runs the home screen: on start it applies the saved language, asks for runtime permissions,
 * prepares the local database files, reads the device ID, starts GPS updates, and shows a
 * localized grid menu and a navigation drawer that open other screens. Database setup runs in
 * setupDbBg, which copies a bundled zip out of assets and extracts it off the UI thread, then
 * returns through onTaskCompleted to afterDbSetup. afterDbSetup applies the stored block flag, the
 * optional license-key prompt, auto-sync and, when enabled, a server check of the registered user
 * through validateApp. Much of the state lives in static MyConstants fields, so later screens see
 * the language, device ID, user and assigned parts set here.
 */
package com.cybelio.etech.sarkar_207ml;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cybelio.etech.sarkar_207ml.appRegistration.AppUserCls;
import com.cybelio.etech.sarkar_207ml.appRegistration.PartsAssignedCls;
import com.cybelio.etech.sarkar_207ml.autoReplyCls.NotificationConsts;
import com.cybelio.etech.sarkar_207ml.autoReplyCls.PrefManager;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.AEMScrybeDevice;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.CardReader;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.IAemCardScanner;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.IAemScrybe;
import com.goka.blurredgridmenu.GridMenu;
import com.goka.blurredgridmenu.GridMenuFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * LocationListener receives the GPS provider callbacks registered in askLocationPermission;
 * IAemCardScanner and IAemScrybe let this activity be the callback target of the AEMScrybeDevice
 * created at the end of onCreate.
 */
public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LocationListener, IAemCardScanner, IAemScrybe {

    /**
     * Both fields point at this instance once onCreate runs, so anonymous listeners and inner task
     * classes can reach the activity without qualifying this.
     */
    Context ctx;
    Activity activity;
    /**
     * Opened in onCreate before any setup step; setupDatabase, afterDbSetup and validateApp all
     * use it, and validateApp replaces it with a helper built on the application context.
     */
    MyDbHelper myDbHelper1;

    /**
     * Each single-permission request uses its own code so onRequestPermissionsResult can tell
     * which request answered; PERMISSION_ALL tags the batch request from onCreate.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 9;
    private static final int MY_PERMISSIONS_REQUEST_FLOCATION = 90;
    private static final int MY_PERMISSIONS_REQUEST_CLOCATION = 900;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 27;
    private static final int PERMISSION_ALL = 1;
    userFunctions usrFunctions = null;
    /**
     * Tags the registration screen started from afterDbSetup; onActivityResult matches it to run
     * validateApp.
     */
    private static final int VALIDATION_REQUEST = 333;


    /**
     * Shared by setupDbBg, getPollingData and validateApp; each one that shows a dialog dismisses
     * any earlier one first so only one stays on screen.
     */
    ProgressDialog progressDialog;

    /**
     * Static, so the last started tasks outlive a single activity instance, such as the one
     * finished and restarted by the language toggle.
     */
    private static setupDbBg backgroundTask = null;
    private static getPollingData _bgPolling = null;
    /**
     * Written on the background thread by setupDbBg.doInBackground or by the Import branch, and
     * read on the UI thread by onTaskCompleted; the setupDbBg constructor resets it to false
     * before each run.
     */
    boolean finalSetupDbResult = false;

    int completedReq = 0;

    /**
     * Filled by checkLicense and read by the key dialog in afterDbSetup; after checkLicense
     * returns, genKey always holds the key expected for the current reqCode.
     */
    String reqCode = "", genKey = "", storedKey = "";
    boolean validLic = false;

    /**
     * Static, so they survive the finish-and-restart of the language toggle and keep each dialog
     * from being shown twice in one process unless a handler resets them.
     */
    private static boolean passwordAsked = false;
    private static boolean keyAsked = false;



    /**
     * Order matters: the language must be set before setupGridMenu runs, since the menu labels and
     * the click handler both read MyConstants.curLang.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ctx = this;
        activity = this;

        // Each preference falls back to the current MyConstants value when its key is absent, so a
        // first run keeps the built-in defaults.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        MyConstants.curLang = prefs.getString("langPref", MyConstants.curLang);
        MyConstants.voterPhotos = prefs.getString("photoPath", "");
        MyConstants.srHint = prefs.getString("yadiType", MyConstants.srHint);

        Configuration config;
        Locale locale;
        // Maps the stored language tag to a Locale; any tag not listed, including "en-US", falls
        // through to English. Example: "te-IN" gives Locale("te").
        if (MyConstants.curLang.equals("mr-IN")) {
            locale = new Locale("mr");
            Locale.setDefault(locale);
            config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        } else if (MyConstants.curLang.equals("gu-IN")) {
            locale = new Locale("gu");
            Locale.setDefault(locale);
            config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        } else if (MyConstants.curLang.equals("te-IN")) {
            locale = new Locale("te");
            Locale.setDefault(locale);
            config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else if (MyConstants.curLang.equals("in-ID")) {
            locale = new Locale("in");
            Locale.setDefault(locale);
            config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            locale = new Locale("en");
            Locale.setDefault(locale);
            config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // Batch list for the first request; hasPermissions decides whether any of them still needs
        // asking.
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
        };


        //ask permission available for Android OS 6 and above
        if (!userFunctions.hasPermissions(this, PERMISSIONS)) {
            // The answer arrives in onRequestPermissionsResult under PERMISSION_ALL, which starts
            // database setup.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }


        usrFunctions = new userFunctions(ctx, activity);
        //setup database
        try {
            myDbHelper1 = new MyDbHelper(this);
            // The bundled zip is staged in external storage before extraction, so setup waits for
            // write access; otherwise the request result handler continues setup.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //ask to setup DB
                setupDatabase();
            } else {
                usrFunctions.requestUserPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        //Read IMEI
        try {
            // Without phone-state access getIMEI would return early, so it is requested and the
            // result handler reads the ID later.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                //get imei
                getIMEI();
            } else {
                usrFunctions.requestUserPermission(Manifest.permission.READ_PHONE_STATE, MY_PERMISSIONS_REQUEST_PHONE_STATE);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }


        //GPS location

        try {
            askLocationPermission();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }


        //setup menu
        try {
            // Built with the splash drawable as background; the menu items must be in place before
            // click positions mean anything.
            mGridMenuFragment = GridMenuFragment.newInstance(R.drawable.splash);
            setupGridMenu();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, mGridMenuFragment);
            // Adding to the back stack makes the entry count 1 while only the menu shows, which
            // onBackPressed uses to detect the home screen.
            ft.addToBackStack(null);
            ft.commit();

            mGridMenuFragment.setOnClickMenuListener(new GridMenuFragment.OnClickMenuListener() {
                @Override
                public void onClickMenu(GridMenu gridMenu, int position) {
                    // Positions follow the order items are added in setupGridMenu: 0 search, 1
                    // reports, 2 survey, 3 graphs, 4 settings, 5 registration, 6 language toggle;
                    // reordering one list needs the same change in the other.
                    if (position == 0) {
                        Intent i_c = new Intent(getApplicationContext(), SearchActivity.class);
                        startActivity(i_c);
                    } else if (position == 1) {
                        Intent i_c = new Intent(getApplicationContext(), YadiActivity.class);
                        startActivity(i_c);
                    } else if (position == 2) {
                        Intent i_c = new Intent(getApplicationContext(), SearchActivity.class);
                        // Opens the same screen as position 0; the nextForm extra set to "Survey"
                        // is the only difference between the two entries.
                        i_c.putExtra("nextForm", "Survey");
                        startActivity(i_c);
                    } else if (position == 3) {
                        Intent i_c = new Intent(getApplicationContext(), GraphMenuActivity.class);
                        startActivity(i_c);
                    } else if (position == 4) {
                        Intent i_c = new Intent(getApplicationContext(), SuvidhaActivity.class);
                        startActivity(i_c);
                    } else if (position == 5) {
                        Intent i_c = new Intent(getApplicationContext(), SurveyRegistrationActivity.class);
                        startActivity(i_c);
                    } else if (position == 6) {
                        // Toggles language: any of the four non-English tags switches to English
                        // and stores "en-US"; anything else switches to MyConstants.defaultLocale
                        // and defaultLang. Example: "gu-IN" becomes "en-US", while "en-US" becomes
                        // defaultLang.
                        if (MyConstants.curLang.equals("mr-IN")) {
                            Locale locale = new Locale("en");
                            Locale.setDefault(locale);
                            Configuration config = new Configuration();
                            config.locale = locale;
                            getBaseContext().getResources().updateConfiguration(config,
                                    getBaseContext().getResources().getDisplayMetrics());
                            MyConstants.curLang = "en-US";
                        } else if (MyConstants.curLang.equals("gu-IN")) {
                            Locale locale = new Locale("en");
                            Locale.setDefault(locale);
                            Configuration config = new Configuration();
                            config.locale = locale;
                            getBaseContext().getResources().updateConfiguration(config,
                                    getBaseContext().getResources().getDisplayMetrics());
                            MyConstants.curLang = "en-US";
                        } else if (MyConstants.curLang.equals("te-IN")) {
                            Locale locale = new Locale("en");
                            Locale.setDefault(locale);
                            Configuration config = new Configuration();
                            config.locale = locale;
                            getBaseContext().getResources().updateConfiguration(config,
                                    getBaseContext().getResources().getDisplayMetrics());
                            MyConstants.curLang = "en-US";
                        } else if (MyConstants.curLang.equals("in-ID")) {
                            Locale locale = new Locale("en");
                            Locale.setDefault(locale);
                            Configuration config = new Configuration();
                            config.locale = locale;
                            getBaseContext().getResources().updateConfiguration(config,
                                    getBaseContext().getResources().getDisplayMetrics());
                            MyConstants.curLang = "en-US";
                        } else {
                            Locale locale = new Locale(MyConstants.defaultLocale);
                            Locale.setDefault(locale);
                            Configuration config = new Configuration();
                            config.locale = locale;
                            getBaseContext().getResources().updateConfiguration(config,
                                    getBaseContext().getResources().getDisplayMetrics());
                            MyConstants.curLang = MyConstants.defaultLang;
                        }
                        // Saved so the restarted instance's onCreate reads the new tag and applies
                        // it.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
                        prefs.edit().putString("langPref", MyConstants.curLang).apply();
                        // Restarts the activity with its own intent and no transition animation,
                        // so the new instance rebuilds the menu and locale from the saved
                        // preference.
                        Intent intent = getIntent();
                        overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                    } else {
                        // Only reached for a position past 6, which the seven-item menu does not
                        // produce.
                        Toast.makeText(HomeActivity.this, "Title:" + gridMenu.getTitle() + ", Position:" + position, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        //View Handler
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Connects the drawer to the toolbar's navigation button; syncState sets the icon to match
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The scanner device gets this activity as its callback target; onDestroy disconnects it.
        MyConstants.m_AemScrybeDevice = new AEMScrybeDevice(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Answer to the batch request from onCreate; database setup proceeds whatever the
            // individual grant results are.
            case PERMISSION_ALL: {
                setupDatabase();
            }
            break;
            case MY_PERMISSIONS_REQUEST_PHONE_STATE:
                // grantResults can be empty when the request is interrupted, hence the length
                // check before reading the first entry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //get imei
                    getIMEI();
                } else {
                    Toast.makeText(getApplicationContext(), "Synch Options will not work until you allow " + "Phone State Read Permission", Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupDatabase();
                } else {
                    // Without storage access the database cannot be prepared, so the activity
                    // closes.
                    Toast.makeText(getApplicationContext(), "Need External storage access Permission to continue", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case MY_PERMISSIONS_REQUEST_FLOCATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A fine-location grant re-enters askLocationPermission, which then asks for
                    // coarse location or starts updates.
                    askLocationPermission();
                } else {
                    Toast.makeText(getApplicationContext(), "Synch Options will not work until you allow " + "Phone State Read Permission", Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_CLOCATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    askLocationPermission();
                } else {
                    Toast.makeText(getApplicationContext(), "Synch Options will not work until you allow " + "Phone State Read Permission", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Works as a two-step chain: fine location first, then coarse; each grant comes back through
     * onRequestPermissionsResult and calls this again until both are held. The LocationManager is
     * stored in MyConstants first because onDestroy and turnGPSOn read it.
     */
    private void askLocationPermission() {
        MyConstants.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            usrFunctions.requestUserPermission(Manifest.permission.ACCESS_FINE_LOCATION, MY_PERMISSIONS_REQUEST_FLOCATION);
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                usrFunctions.requestUserPermission(Manifest.permission.ACCESS_COARSE_LOCATION, MY_PERMISSIONS_REQUEST_CLOCATION);
            } else {
                // 300 * 1000 ms is a minimum interval of 5 minutes between updates, with a minimum
                // distance of 300 metres.
                MyConstants.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (300 * 1000), 300, this);
            }
        }
    }

    /**
     * Builds one label set per language with the same icons in the same order; the last item
     * always names the other language, English for non-English sets and a Marathi label for the
     * English set.
     */
    private void setupGridMenu() {
        try {
            List<GridMenu> menus = new ArrayList<>();
            if (MyConstants.curLang.equals("mr-IN")) {
                menus.add(new GridMenu("शोधा", R.drawable.search));
                menus.add(new GridMenu("रिपोर्ट्स", R.drawable.reports));
                menus.add(new GridMenu("सर्व्हे", R.drawable.survey));
                menus.add(new GridMenu("ग्राफ्स", R.drawable.graph));
                menus.add(new GridMenu("सेटिंग", R.drawable.settings));
                menus.add(new GridMenu("रजिस्ट्रेशन", R.drawable.profile));
                menus.add(new GridMenu("English", R.drawable.lang));
            } else if (MyConstants.curLang.equals("gu-IN")) {
                menus.add(new GridMenu("સેર્ચ", R.drawable.search));
                menus.add(new GridMenu("રિપોર્ટ", R.drawable.reports));
                menus.add(new GridMenu("સર્વે", R.drawable.survey));
                menus.add(new GridMenu("ગ્રાફ", R.drawable.graph));
                menus.add(new GridMenu("સેટિંગ", R.drawable.settings));
                menus.add(new GridMenu("રેજીસ્ટ્રેશન", R.drawable.profile));
                menus.add(new GridMenu("English", R.drawable.lang));
            } else if (MyConstants.curLang.equals("te-IN")) {
                menus.add(new GridMenu("శోధన", R.drawable.search));
                menus.add(new GridMenu("నివేదికలు", R.drawable.reports));
                menus.add(new GridMenu("సర్వే", R.drawable.survey));
                menus.add(new GridMenu("గ్రాఫ్స్", R.drawable.graph));
                menus.add(new GridMenu("సెట్టింగులు", R.drawable.settings));
                menus.add(new GridMenu("నమోదు", R.drawable.profile));
                menus.add(new GridMenu("English", R.drawable.lang));
            } else if (MyConstants.curLang.equals("in-ID")) {
                menus.add(new GridMenu("pencarian", R.drawable.search));
                menus.add(new GridMenu("Laporan", R.drawable.reports));
                menus.add(new GridMenu("Survei", R.drawable.survey));
                menus.add(new GridMenu("Grafik", R.drawable.graph));
                menus.add(new GridMenu("Pengaturan", R.drawable.settings));
                menus.add(new GridMenu("Pendaftaran", R.drawable.profile));
                menus.add(new GridMenu("English", R.drawable.lang));
            } else {
                menus.add(new GridMenu("Search", R.drawable.search));
                menus.add(new GridMenu("Reports", R.drawable.reports));
                menus.add(new GridMenu("Survey", R.drawable.survey));
                menus.add(new GridMenu("Graphs", R.drawable.graph));
                menus.add(new GridMenu("Settings", R.drawable.settings));
                menus.add(new GridMenu("Registration", R.drawable.profile));
                menus.add(new GridMenu("मराठी", R.drawable.lang));
            }
            // Any exception is shown as a toast and leaves the menu without items.
            mGridMenuFragment.setupMenu(menus);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // A count of 1 means only the grid menu fragment is left; popping it would leave an
            // empty frame, so the user is asked to confirm exit instead.
            if (1 == getSupportFragmentManager().getBackStackEntryCount()) {
                askClose();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Yes finishes the activity; No only dismisses the dialog.
     */
    public void askClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.askexit));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish(); //finish the program
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Several drawer items open the same screen and differ only in the extra they pass:
     * WHATSAPPTYPE for WhatsappBroadcastActivity, SMSTYPE for SamparkBroadcastActivity.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_sms) {
            Intent intent = new Intent(getApplicationContext(), SMSAPIActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_createGroup) {
            Intent intent = new Intent(getApplicationContext(), GroupCreationActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_allocateGroup) {
            Intent intent = new Intent(getApplicationContext(), GroupAllocationActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_digitalSlip) {
            Intent intent = new Intent(getApplicationContext(), WhatsappBroadcastActivity.class);
            intent.putExtra("WHATSAPPTYPE", "DIGITALSLIP");
            startActivity(intent);
        } else if (id == R.id.nav_TextSMS) {
            Intent intent = new Intent(getApplicationContext(), SamparkBroadcastActivity.class);
            intent.putExtra("SMSTYPE", "NORMAL");
            startActivity(intent);
        } else if (id == R.id.nav_Image) {
            Intent intent = new Intent(getApplicationContext(), WhatsappBroadcastActivity.class);
            intent.putExtra("WHATSAPPTYPE", "IMAGE");
            startActivity(intent);
        } else if (id == R.id.nav_Audio) {
            Intent intent = new Intent(getApplicationContext(), WhatsappBroadcastActivity.class);
            intent.putExtra("WHATSAPPTYPE", "AUDIO");
            startActivity(intent);
        } else if (id == R.id.nav_Video) {
            Intent intent = new Intent(getApplicationContext(), WhatsappBroadcastActivity.class);
            intent.putExtra("WHATSAPPTYPE", "VIDEO");
            startActivity(intent);
        } else if (id == R.id.nav_textSlip) {
            Intent intent = new Intent(getApplicationContext(), SamparkBroadcastActivity.class);
            intent.putExtra("SMSTYPE", "SLIP");
            startActivity(intent);
        }

        // The drawer closes after any item, including an unmatched id, and returning true marks
        // the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Stores the ID in MyConstants.imeiNumber for validateApp and getReqCode; without permission
     * it returns early and leaves any earlier value unchanged.
     */
    private void getIMEI() {
        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Could not read IMEI
            return;
        }
        String imei = TelephonyMgr.getDeviceId();
        MyConstants.imeiNumber = imei;
    }

    private void setupDatabase() {
        //create database and user_outbox tables if not created
        if (!myDbHelper1.checkDataBase()) {
            // A missing database starts the asynchronous copy, and afterDbSetup then runs later
            // through onTaskCompleted; an existing one goes straight to afterDbSetup.
            copyAssets(); //DB SETUP HERE
        } else {
            afterDbSetup();
        }
    }

    //validates the stored license key against the request code
    private boolean checkLicense(MyDbHelper myDbHelper) {
        // The stored license is "request*key"; example "12345*ABC" gives reqCode "12345" and
        // storedKey "ABC". A value without a star throws on retStr[1] and both parts reset to
        // empty.
        validLic = false;
        try {
            storedKey = myDbHelper.getLicense();
            String[] retStr = storedKey.split("\\*");
            storedKey = retStr[1];
            reqCode = retStr[0];
        } catch (Exception ex) {
            storedKey = "";
            reqCode = "";
        }
        // With no stored pair a fresh request code is built and the license stays invalid;
        // otherwise the stored key must equal the key recomputed from the stored request code.
        if (storedKey.isEmpty() || reqCode.isEmpty()) {
            reqCode = getReqCode();
        } else {
            genKey = getKey(reqCode);
            if (genKey.equals(storedKey)) {
                validLic = true;
            }
        }
        // Recomputed after both branches so genKey always matches the reqCode the key dialog
        // displays.
        genKey = getKey(reqCode);
        return validLic;
    }

    //builds a request code from the IMEI, or a random number when unavailable
    private String getReqCode() {
        // The empty prefix turns the random int into a String by concatenation.
        final String SEC = "";
        String code = SEC;
        TelephonyManager tm;
        int randomNum;
        tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        getIMEI();
        String deviceid = MyConstants.imeiNumber;
        // IDs of 15 or more characters use characters 8 to 12, IDs of 6 to 14 characters use the
        // first five, shorter ones get a random number. Example: a 15-digit ID yields substring(8,
        // 13), five characters.
        if (deviceid.length() > 14) {
            code = deviceid.substring(8, 13);
        } else if (deviceid.length() > 5) {
            code = deviceid.substring(0, 5);
        } else {
            randomNum = new Random().nextInt(88888);
            code = SEC + randomNum;
        }
        // An all-zero code is replaced by a random one. nextInt(88888) returns 0 to 88887, so a
        // random code can be shorter than five digits, for example 42 gives "42".
        if (code.equals("00000")) {
            randomNum = new Random().nextInt(88888);
            code = SEC + randomNum;
        }
        return code;
    }

    /**
     * Each character is parsed as a digit 0 to 9 and used as an index into keyArr, and the pieces
     * are joined in order. Example: "305" gives keyArr[3] + keyArr[0] + keyArr[5]. An empty code
     * yields an empty key; a non-digit character throws NumberFormatException.
     */
    private String getKey(String requestCode) {
        String ret = "";
        String[] keyArr = {"E", "Q", "GE", "S", "ES", "SR", "F", "DR", "HP", "P"};
        for (int i = 0; i < requestCode.length(); i++) {
            String s1 = ("" + requestCode.charAt(i));
            int ch = Integer.parseInt(s1);
            ret += keyArr[ch];
        }
        return ret;
    }


    private void copyAssets() {
        // Kept in the static field as well as started, so the running task stays referenced beyond
        // this call.
        setupDbBg task = new setupDbBg(this);
        backgroundTask = task;
        task.execute();
    }

    //on DBPolling Task Completed - Will be called when task is complete
    private void onTaskCompletedPolling(Object response) {
        // Runs on the UI thread from getPollingData.onPostExecute; the message shows whether or
        // not the copy succeeded, since getPollingData only logs its errors.
        Toast.makeText(getApplicationContext(), "Booth Applied Successfully", Toast.LENGTH_LONG).show();
    }

    //on Task Completed - Will be called when task is complete
    private void onTaskCompleted(Object response) {
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // The "_dlUrl" preference selects the path: empty means the bundled zip was just extracted
        // by setupDbBg, "Import" means a zip placed in external storage, anything else opens the
        // download screen.
        String action = pf.getString("_dlUrl", "");

        if (action.isEmpty()) {
            // Extraction failed; the dialog's OK button closes the activity.
            if (!finalSetupDbResult) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                android.app.AlertDialog.Builder dlgBox = new android.app.AlertDialog.Builder(ctx);
                dlgBox.setTitle("Need Database");
                dlgBox.setPositiveButton("OK", dialogClickListener);
                dlgBox.setMessage("Application will not work until you download Database");
                dlgBox.show();
            } else {
                afterDbSetup();
            }
            // Closed on both outcomes of the bundled path.
            myDbHelper1.close();
        } else if (action.equals("Import")) {
            try {
                // Copies the external zip to the staging path, then extracts it into the database
                // folder; both streams close when the try block ends.
                try (InputStream myInput = new FileInputStream(Environment.getExternalStorageDirectory() + "/androidSarkar.zip");
                     OutputStream myOutput = new FileOutputStream(this.StorezipFileLocation)) {
                    copyFile(myInput, myOutput);
                    myOutput.flush();
                }
                finalSetupDbResult = unzipFiles(this.StorezipFileLocation, this.ctx.getDatabasePath("sqdb.db3").getParent() + "/");
                if (finalSetupDbResult) {
                    Toast.makeText(getApplicationContext(), "Data Imported", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Error while Data Import", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                finalSetupDbResult = false;
                Toast.makeText(getApplicationContext(), "Error while Data Import", Toast.LENGTH_SHORT).show();
            }
            // Cleared even after a failed import, so the next completion takes the bundled path
            // instead of retrying the import.
            pf.edit().putString("_dlUrl", "").apply();
        } else {
            // Any other value is handed to the download screen; no extraction happens here.
            Intent i_c = new Intent(getApplicationContext(), com.cybelio.etech.sarkar_207ml.DbDownload.class);
            startActivity(i_c);
        }
    }

    public void afterDbSetup() {
        // Created once and shared through NotificationConsts, so later calls reuse the same
        // PrefManager.
        if (NotificationConsts.prefManager == null) {
            NotificationConsts.prefManager = new PrefManager(ctx.getApplicationContext());
        }
        Bundle extras = getIntent().getExtras();
        // A blocked database shows a dialog that cannot be cancelled and whose OK finishes the
        // activity; the rest of this method still runs while it is showing.
        MyConstants.blockedApp = myDbHelper1.getAppValidity();
        if (MyConstants.blockedApp) {
            //block app
            AlertDialog.Builder confirmReset = new AlertDialog.Builder(this);
            confirmReset.setMessage("This Application is Blocked");
            confirmReset.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            AlertDialog waitDialog = confirmReset.create();
            waitDialog.setCancelable(false);
            waitDialog.show();
        }
        try {
            getIMEI();
        } catch (Exception ex) {
            Toast.makeText(ctx, "Synchronization will not work", Toast.LENGTH_LONG).show();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

        // Values not yet saved keep the current MyConstants defaults.
        MyConstants.forMachine = prefs.getBoolean("isMachine", MyConstants.forMachine);
        MyConstants.firstRun = prefs.getBoolean("FirstRun", MyConstants.firstRun);
        // The key prompt below is only considered when this stored count is 0.
        int mareaFilesAvailable = prefs.getInt("curYadi", 0);

        // Short-circuit order matters: checkLicense runs only when useKey is on and the count is
        // 0, and it fills reqCode and genKey, which the dialog then shows and compares against.
        if (MyConstants.useKey && mareaFilesAvailable == 0 && !checkLicense(myDbHelper1) && !keyAsked) {
            keyAsked = true;

            //ask for key
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Registration");
            builder.setMessage("Request Code: " + reqCode);
            builder.setCancelable(false);
            // Set up the input
            final EditText input = new EditText(this);
            builder.setView(input);
            // Set up the buttons
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Input is uppercased before comparison with genKey; on a match the pair is
                    // saved so checkLicense accepts it on the next start.
                    if (input.getText().toString().toUpperCase().equals(genKey)) {
                        myDbHelper1.saveLicense(reqCode, genKey);
                        validLic = true;
                    } else {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        finish();
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder dlgBox = new AlertDialog.Builder(ctx);
                        dlgBox.setTitle("Need Registration");
                        dlgBox.setPositiveButton("OK", dialogClickListener);
                        dlgBox.setCancelable(false);
                        dlgBox.setMessage("You cannot Continue Without Entering Key");
                        // Resetting keyAsked lets the prompt appear again in this process; the OK
                        // button then finishes the activity.
                        keyAsked = false;
                        dlgBox.show();
                    }
                }
            });
            builder.show();
        }

        if (MyConstants.enableAutoSync) {
            // Registers the background sync alarm each time setup completes.
            MyConstants.registerAlarm(ctx);
        }

        if (MyConstants.validateAppUsers) {
            SharedPreferences pf;
            // prefs was obtained above, so the first branch only matters if that call were
            // removed.
            if (prefs == null) {
                pf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            } else {
                pf = prefs;
            }
            // Holds the user JSON cached by validateApp; malformed JSON is treated the same as no
            // cached user.
            String appUserStr = pf.getString("APP_USER", "");
            MyConstants.appUser = null;
            Gson gson = new Gson();
            if (!appUserStr.isEmpty()) {
                try {
                    MyConstants.appUser = gson.fromJson(appUserStr, AppUserCls.class);
                } catch (Exception ex) {
                    MyConstants.appUser = null;
                }
            }
            // The device ID is the key sent to the server in validateApp, so an empty one closes
            // the activity.
            if (MyConstants.imeiNumber.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Cannot Read Phone State. Please allow all permissions", Toast.LENGTH_LONG).show();
                finish();
            } else if (MyConstants.appUser == null) {
                // The registration result comes back to onActivityResult, which runs validateApp.
                Intent intent = new Intent(ctx, AppRegistrationActivity.class);
                startActivityForResult(intent, VALIDATION_REQUEST);
            } else {
                validateApp();
            }
        }
    }


    //check for password
    private void askPassword() {
        // passwordAsked keeps a second dialog from opening while one is showing; the entry is
        // compared with a fixed literal, and a mismatch or EXIT finishes the activity. keyAsked is
        // reset so the key prompt can show again.
        if (!passwordAsked) {
            passwordAsked = true;
            keyAsked = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("PASSWORD");
            builder.setMessage("Enter Password");
            builder.setCancelable(false);
            // Set up the input
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);
            // Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (input.getText().toString().equals("9999")) {
                        //Yes button clicked
                        passwordAsked = false;
                    } else {
                        passwordAsked = false;
                        Toast.makeText(getApplicationContext(), "Wrong Password!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
            builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    passwordAsked = false;
                    finish();
                }
            });
            builder.show();
        }
    }


    /**
     * Copies in 1024-byte chunks until read returns -1; it neither flushes nor closes the streams,
     * so callers open them in try-with-resources and flush themselves.
     */
    private void copyFile(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /*****
     * Unzip the database archive into the database folder.
     ****/
    String StorezipFileLocation = Environment.getExternalStorageDirectory() + "/DownloadedZip";

    /**
     * First checks every entry path and creates the matching directories and files, then runs
     * UnzipUtil on the archive and deletes it. UnzipUtil and the delete use StorezipFileLocation
     * rather than srcFilePath, so callers pass that field. Any exception, including a path outside
     * the target, returns false; try-with-resources closes the ZipFile.
     */
    private boolean unzipFiles(String srcFilePath, String unzipPath) {
        File zipFile = new File(srcFilePath);
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                unzipEntry(zip, entry, unzipPath);
            }
            //call UnZip Util
            UnzipUtil d = new UnzipUtil(StorezipFileLocation, unzipPath);
            d.unzip();
            new File(StorezipFileLocation).delete(); //Remove the local zip
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
        // Directory entries only need the folder; file entries get their parent folders created
        // first.
        if (entry.isDirectory()) {
            createDir(resolveEntryFile(outputDir, entry));
            return;
        }
        File outputFile = resolveEntryFile(outputDir, entry);
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }
        // Opening and closing an output stream on the resolved path creates that file on disk.
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /**
     * Compares canonical paths so ".." and links cannot lead outside outputDir. Example: outputDir
     * "/data/db/" and entry "../x.db" resolve to "/data/x.db", which fails and throws. The
     * separator is appended so a sibling such as "/data/dbX" is not taken as a child of
     * "/data/db".
     */
    private File resolveEntryFile(String outputDir, ZipEntry entry) throws IOException {
        File target = new File(outputDir, entry.getName());
        String basePath = new File(outputDir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target folder: " + entry.getName());
        }
        return target;
    }

    /**
     * An existing directory is left alone; if mkdirs fails, the RuntimeException ends the unzip
     * and unzipFiles returns false.
     */
    private void createDir(File dir) {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Location fixes are ignored; the listener is registered so the provider enabled and disabled
     * callbacks arrive.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(getBaseContext(), "Gps turned on ", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderDisabled(String provider){
        // Each time the GPS provider is switched off, the user is asked to turn it back on.
        turnGPSOn();
    }

    private void turnGPSOn() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("Sarkar uses the GPS to enhance user Experience. Do you want to turn on?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Turn On GPS")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the system location settings under request code 101, which
                                // onActivityResult does not act on.
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),101);

                                boolean gps = false;
                                synchronized (HomeActivity.this) {
                                    try {
                                        wait(60000);
                                        gps = MyConstants.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        android.app.AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created in onCreate before setupGridMenu and the click listener use it.
     */
    private GridMenuFragment mGridMenuFragment;

    /**
     * Runs bundled database setup: onPreExecute shows a blocking progress dialog on the UI thread,
     * doInBackground copies and extracts, and onPostExecute calls onTaskCompleted on the UI
     * thread.
     */
    public class setupDbBg extends AsyncTask<String, String, String> {

        private HomeActivity activity;
        private boolean completed;
        private Object _response;

        public setupDbBg(HomeActivity activity) {
            this.activity = activity;
            // Reset here so a success from an earlier run is never reported for this one.
            finalSetupDbResult = false;
        }

        @Override
        protected void onPreExecute() {
            // Any dialog left from another task is dismissed before the new one is shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(HomeActivity.this);
            progressDialog.setMessage("Please wait..."); //TODO: Get string from resource
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
                String action = pf.getString("_dlUrl", "");
                // Work happens only when "_dlUrl" is empty; the Import and download paths are
                // handled entirely in onTaskCompleted.
                if (action.isEmpty()) {
                    StorezipFileLocation = Environment.getExternalStorageDirectory() + "/DownloadedZip";
                    //get the bundled dbs.zip from assets
                    AssetManager assetManager = getAssets();
                    String nameFN = "dbs.zip";
                    try {
                        //copy the zip out of assets, then extract it into the database folder
                        try (InputStream myInput = assetManager.open(nameFN);
                             OutputStream myOutput = new FileOutputStream(StorezipFileLocation)) {
                            copyFile(myInput, myOutput);
                            myOutput.flush();
                        }
                        // Extracts into the parent folder of the sqdb.db3 database path, which is
                        // the app's database directory.
                        finalSetupDbResult = unzipFiles(StorezipFileLocation, ctx.getDatabasePath("sqdb.db3").getParent() + "/");
                    } catch (Exception e) {
                        finalSetupDbResult = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Records completion so setActivity can tell whether the task already finished when an
            // activity is attached.
            completed = true;
            if (activity != null) {
                activity.onTaskCompleted(_response);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        public void setActivity(HomeActivity activity) {
            this.activity = activity;
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() {
        }
    }

    /**
     * Applies the bundled polling database off the UI thread and reports back through
     * onTaskCompletedPolling.
     */
    public class getPollingData extends AsyncTask<String, String, String> {
        private HomeActivity activity;
        private boolean completed;
        private Object _response;

        public getPollingData(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                try {
                    // Resolves to the outer HomeActivity method of the same name, since this inner
                    // class declares no such method.
                    getPollingData();
                } catch (SQLException sqle) {
                    // The rethrown SQLException is caught by the outer catch and printed, so
                    // doInBackground always returns normally.
                    throw sqle;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            completed = true;
            if (activity != null) {
                activity.onTaskCompletedPolling(_response);
            }
            // Dismisses the shared dialog even though this task does not show one itself.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        public void setActivity(HomeActivity activity) {
            this.activity = activity;
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() {

        }
    }

    /**
     * Overwrites mydb.db3 in the database directory with the bundled copy, then passes that path
     * to applybooth; both steps share one try, so a failed copy skips applybooth and is only
     * logged.
     */
    private void getPollingData() {
        AssetManager assetManager = getAssets();
        try {
            //copy the bundled polling db out of assets
            String outFileName = ctx.getDatabasePath("mydb.db3").getPath();
            try (InputStream myInput = assetManager.open("mydb.db3");
                 OutputStream myOutput = new FileOutputStream(outFileName)) {
                copyFile(myInput, myOutput);
                myOutput.flush();
            }

            myDbHelper1.applybooth(ctx.getDatabasePath("mydb.db3").getPath());

        } catch (Exception e) {
            Log.d("File Not", e.getMessage());
            if (e.getClass().getName().equals("java.io.FileNotFoundException")) {
            }
        }
    }

    //AEM Functions

    @Override
    public void onScanMSR(String s, CardReader.CARD_TRACK card_track) {

    }

    /**
     * These card-scanner callbacks, like onScanMSR and the ones below, are required by
     * IAemCardScanner and ignore their data.
     */
    @Override
    public void onScanPacket(String s) {

    }

    @Override
    public void onScanRFD(String s) {

    }

    @Override
    public void onScanDLCard(String s) {

    }

    @Override
    public void onScanRCCard(String s) {

    }

    /**
     * Bluetooth discovery results are ignored.
     */
    @Override
    public void onDiscoveryComplete(ArrayList<String> arrayList) {
    }


    @Override
    protected void onDestroy() {
        // Stops the updates started in askLocationPermission and disconnects the printer; an
        // IOException is printed and destruction continues.
        MyConstants.locationManager.removeUpdates(this);
        if (MyConstants.m_AemScrybeDevice != null) {
            try {
                MyConstants.m_AemScrybeDevice.disConnectPrinter();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    CardReader.MSRCardData creditDetails;

    /**
     * Posts appid and the device ID to the server and applies the returned user: an inactive
     * status blocks the database and closes, an active one caches the user and loads the assigned
     * parts. The progress dialog stays up until a response or error arrives.
     */
    private void validateApp() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        final Gson gson = new Gson();
        progressDialog = new ProgressDialog(HomeActivity.this);
        progressDialog.setMessage("Validating App..."); //TODO: Get string from resource
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The endpoint path is appended to MyConstants.loginUrl.
        String URL = MyConstants.loginUrl + "Android/GetUser";

        // Uses the single request queue shared through MySingleton.
        RequestQueue requestQueue = MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            myResults result = gson.fromJson(response, myResults.class);
                            // The myResults wrapper carries an error message in result when
                            // isException is set, otherwise the user JSON.
                            if (result.isException) {
                                Toast.makeText(getApplicationContext(), "Error: " + result.result, Toast.LENGTH_SHORT).show();
                            } else {
                                MyConstants.appUser = gson.fromJson(result.result, AppUserCls.class);
                                // Any status other than "Active" sets the "vale" column of
                                // tbl_settings row _id=3 to Inactive and sets blockedApp, so
                                // afterDbSetup blocks the app on the next start.
                                if (!MyConstants.appUser.status.equals("Active")) {
                                    Toast.makeText(getApplicationContext(), "This application is blocked by Administrator", Toast.LENGTH_LONG).show();
                                    HashMap<String, String> value = new HashMap<String, String>();
                                    value.put("vale", "Inactive");
                                    myDbHelper1.updateRecord(value, "tbl_settings", "_id=3"); //block app
                                    MyConstants.blockedApp = true;
                                    finish();
                                } else {
                                    try {
                                        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
                                        // commit writes synchronously, so the cached user is on
                                        // disk before this handler goes on; afterDbSetup reads it
                                        // on the next start.
                                        pf.edit().putString("APP_USER", result.result).commit();
                                    } catch (Exception ex) {

                                    }
                                    try {
                                        MyConstants.lstAssignedParts = new ArrayList<PartsAssignedCls>();
                                        Type partType = new TypeToken<ArrayList<PartsAssignedCls>>() {
                                        }.getType();
                                        // allowedParts holds a JSON list of PartsAssignedCls; an
                                        // empty string leaves the list empty.
                                        if (!MyConstants.appUser.allowedParts.isEmpty()) {
                                            MyConstants.lstAssignedParts = gson.fromJson(MyConstants.appUser.allowedParts, partType);
                                        }
                                        MyConstants.blockedApp = false;
                                        myDbHelper1 = new MyDbHelper(getApplicationContext());
                                        HashMap<String, String> value = new HashMap<String, String>();
                                        value.put("vale", "Active");
                                        // Writes Active to the same row the inactive branch sets,
                                        // so a re-enabled user clears the block.
                                        myDbHelper1.updateRecord(value, "tbl_settings", "_id=3"); //unblock app
                                    } catch (Exception ex) {
                                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        // Runs after every outcome, including parse errors, so the dialog never
                        // stays up after a response.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the parts come from the appUser loaded from preferences; if
                // there is none, the exception is swallowed and the list stays empty, and the app
                // is not blocked.
                try {
                    MyConstants.lstAssignedParts = new ArrayList<PartsAssignedCls>();
                    Type partType = new TypeToken<ArrayList<PartsAssignedCls>>() {
                    }.getType();
                    if (!MyConstants.appUser.allowedParts.isEmpty()) {
                        MyConstants.lstAssignedParts = gson.fromJson(MyConstants.appUser.allowedParts, partType);
                    }
                } catch (Exception ex) {

                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), "Error In Network Communication", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields; app_id comes from string resources and imei from getIMEI.
                Map<String, String> params = new HashMap<>();
                params.put("appid", getResources().getString(R.string.app_id));
                params.put("imei", MyConstants.imeiNumber);
                return params;
            }
        };
        // Each attempt times out after 5000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs validation for any result code, including a cancelled registration, since
        // validateApp looks the user up by device ID.
        if (requestCode == VALIDATION_REQUEST) {
            validateApp();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
