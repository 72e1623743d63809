/* Stand-in for an outside crash log library: a(Throwable) logs the error. */
package com.b.a;

import android.util.Log;

public final class a_2 {
    private a_2() {
    }

    public static void a(Throwable error) {
        Log.e("CrashLog", "Caught", error);
    }
}
