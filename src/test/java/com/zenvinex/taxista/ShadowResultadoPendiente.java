/*
 * Gives Robolectric tests a working Activity.createPendingResult. Each call registers a
 * non-exported receiver for an action built from the request code, then returns a mutable
 * broadcast PendingIntent for that action, bound to the app's package, so sending it reaches the
 * activity's onActivityResult.
 */
package com.zenvinex.taxista;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part that Robolectric lacks: Activity.createPendingResult, whose PendingIntent
 * delivers what is sent to it to the activity's onActivityResult, as Android does.
 */
@Implements(Activity.class)
public class ShadowResultadoPendiente extends ShadowActivity {

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
        String accion = "resultado-pendiente-" + requestCode;
        realActivity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The result code is the one passed when the PendingIntent is sent, and the intent
                // is the delivered broadcast, so extras filled in on send arrive here.
                callOnActivityResult(requestCode, getResultCode(), intent);
            }
        }, new IntentFilter(accion), Context.RECEIVER_NOT_EXPORTED);
        return PendingIntent.getBroadcast(realActivity, requestCode,
                new Intent(accion).setPackage(realActivity.getPackageName()), PendingIntent.FLAG_MUTABLE);
    }
}
