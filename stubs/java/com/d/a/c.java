package com.d.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an outside library's start-up call that StrangeCamera.onCreate makes
 * (com.d.a.c.a(Context)); the library is named nowhere else and can't be had, so this only logs
 * that the app asked for it.
 */
public class c {

    public static void a(Context context) {
        Log.d("com.d.a", "initialised for " + context.getPackageName());
    }
}
