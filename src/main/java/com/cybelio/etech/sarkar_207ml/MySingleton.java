/*
 * Lazily builds one Volley request queue for the process, with a disk cache in the app cache's
 * volley folder and HttpURLConnection as the transport.
 */
package com.cybelio.etech.sarkar_207ml;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley request queue.
 */
public class MySingleton {

    private static MySingleton instance;
    private final RequestQueue requestQueue;

    private MySingleton(Context context) {
        // Built as Volley.newRequestQueue does on Android 2.3 and later; that method also links
        // Apache's HTTP client, which newer Android leaves out.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        // Without start, no request is ever dispatched.
        requestQueue.start();
    }

    public static synchronized MySingleton getInstance(Context context) {
        // synchronized keeps two threads from building two queues; the context passed after the
        // first call is ignored.
        if (instance == null) {
            instance = new MySingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
