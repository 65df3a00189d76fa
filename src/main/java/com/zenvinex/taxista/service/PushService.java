package com.zenvinex.taxista.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * The app's push receiver: each service that Firebase Cloud Messaging delivers (its data holds the
 * service's fields) goes to ServiciosFragment as a local "PUSH" broadcast. When no screen took it,
 * it is kept in "NotificationData", which ServiciosFragment replays once.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String mensaje = new JSONObject(remoteMessage.getData()).toString();
        Intent push = new Intent("PUSH");
        push.putExtra("dataMessage", mensaje);
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(push)) {
            SharedPreferences.Editor editor = getSharedPreferences("NotificationData", Context.MODE_PRIVATE).edit();
            editor.putString("message", mensaje);
            editor.putBoolean("status", false);
            editor.apply();
        }
    }
}
