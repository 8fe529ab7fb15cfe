/*
 * Holds process-wide settings and state as public static fields that any screen reads and changes
 * directly, so a change made on one screen is seen everywhere until the process ends. The fields
 * cover the language choice, run flags, the AEM Bluetooth printer handles, the validated app user
 * with its assigned parts, and the validation server address. registerAlarm schedules the
 * repeating sync broadcast.
 */
package com.cybelio.etech.sarkar_207ml;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cybelio.etech.sarkar_207ml.appRegistration.AppUserCls;
import com.cybelio.etech.sarkar_207ml.appRegistration.PartsAssignedCls;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.AEMPrinter;
import com.cybelio.etech.sarkar_207ml.bluetooth.aem.AEMScrybeDevice;

import java.util.ArrayList;

/**
 * App-wide settings and state shared by the screens.
 */
public class MyConstants {

    // The language the screens use now; "en-US" is the code's English.
    public static String curLang = "en-US";
    // The language that the English menu's language item leads to.
    public static String defaultLang = "mr-IN";
    public static String defaultLocale = "mr";

    public static String voterPhotos = "";
    public static String srHint = "";
    public static String imeiNumber = "";

    /**
     * Both start null; once connectToPrinter succeeds, the printer object is taken from the
     * device's getAemPrinter.
     */
    public static AEMScrybeDevice m_AemScrybeDevice;
    public static AEMPrinter m_AemPrinter;
    public static LocationManager locationManager;

    public static boolean blockedApp = false;
    public static boolean forMachine = false;
    public static boolean firstRun = true;

    // The licence key and the app-user check.
    public static boolean useKey = true;
    public static boolean validateAppUsers = true;
    public static boolean enableAutoSync = false;

    public static AppUserCls appUser;
    /**
     * Starts empty rather than null, so callers can iterate it before any user is validated.
     */
    public static ArrayList<PartsAssignedCls> lstAssignedParts = new ArrayList<>();

    // Base URL of the app-validation server; validateApp appends "Android/GetUser".
    public static String loginUrl = "http://127.0.0.1:8085/";

    // Sets an hourly alarm that broadcasts the app's sync action.
    public static void registerAlarm(Context context) {
        // setPackage makes the broadcast explicit, so only this app receives it.
        Intent intent = new Intent(context.getPackageName() + ".AUTO_SYNC").setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device, and the first broadcast comes one hour
        // after the call. Each call yields the same PendingIntent, so calling again replaces the
        // alarm instead of adding a second one.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }
}
