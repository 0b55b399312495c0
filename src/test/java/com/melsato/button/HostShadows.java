package com.melsato.button;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPendingIntent;

/** The test host's two additions to Robolectric's shadows (robolectric.properties names them). */
public class HostShadows {
    /**
     * Android keeps its own copy of the Intent that a PendingIntent is made from, so an Intent
     * reused with another action leaves the PendingIntents made before it as they were.
     * Robolectric's shadow keeps the caller's object; this one hands it a copy, as Android does.
     */
    @Implements(PendingIntent.class)
    public static class CopyingPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
        }
    }

    /** Hands the tests each RFCOMM server socket that the app opens, as a watch would find it. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningBluetoothAdapter extends ShadowBluetoothAdapter {
        public static final BlockingQueue<Object[]> servers = new LinkedBlockingQueue<>();

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            servers.add(new Object[] {name, uuid, socket});
            return socket;
        }
    }
}
