// Stand-in for an obfuscated library that MainActivity sets up; what it does is not shown by the
// code, so this only keeps the values it is given.
package org.a.a;

import android.content.Context;

public class a_2 {
    private static Context context;
    private static boolean started;
    private static int first;
    private static int second;

    public static void a(Context context) {
        a_2.context = context.getApplicationContext();
    }

    public static void a() {
        started = true;
    }

    public static void a(int value) {
        first = value;
    }

    public static void b(int value) {
        second = value;
    }
}
