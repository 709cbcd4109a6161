package com.dranovel.myantdiary;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, on the application context.
 * The system property "myantdiary.server" (e.g. http://localhost:8080) sends every request
 * meant for the Constants host to that server instead; unset, the Constants addresses stand.
 */
public class MySingleton {

    private static final String API_HOST = "https://app.example";
    private static MySingleton instance;
    private final RequestQueue requestQueue;

    private MySingleton(Context context) {
        final String server = System.getProperty("myantdiary.server");
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(url ->
                server != null && url.startsWith(API_HOST) ? server + url.substring(API_HOST.length()) : url));
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (instance == null)
            instance = new MySingleton(context);
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
