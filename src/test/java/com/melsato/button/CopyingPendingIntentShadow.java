package com.melsato.button;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Test host: Android keeps its own copy of the Intent that a PendingIntent is made from, so an
 * Intent reused with another action leaves the PendingIntents made before it as they were.
 * Robolectric's shadow keeps the caller's object; this one hands it a copy, as Android does.
 */
@Implements(PendingIntent.class)
public class CopyingPendingIntentShadow extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
