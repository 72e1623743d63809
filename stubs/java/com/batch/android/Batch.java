/*
 * Stand-in for the Batch SDK (com.batch.android), an outside unlock and offer service that no
 * registry serves. It keeps the calls the app makes and never unlocks anything: no offer is ever
 * redeemed, so the listener is never called.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {

    private Batch() {
    }

    /**
     * Empty here, as are the next three calls; the Batch SDK runs its session through them.
     */
    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Unlock {

        private static BatchUnlockListener listener;

        private Unlock() {
        }

        /** Kept for the caller; with no offer service here it is never called back. */
        public static void setUnlockListener(BatchUnlockListener unlockListener) {
            listener = unlockListener;
        }
    }
}
