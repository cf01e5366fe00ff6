/*
 * Stand-in for Google Play services' GoogleCloudMessaging. There is no GCM server here: it
 * registers and unregisters while the device has a connected network, and gives each
 * registration a new id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /** One instance for the application, as a process has one. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new GoogleCloudMessaging(application);
        return instance;
    }

    /**
     * Any all-digit sender succeeds once the network check passes; the real call asks the GCM
     * server.
     */
    public String register(String... senderIds) throws IOException {
        checkNetwork();
        for (String senderId : senderIds) {
            if (!senderId.matches("[0-9]+")) throw new IOException("INVALID_SENDER");
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Only the network is checked here, while the real call contacts the server.
     */
    public void unregister() throws IOException {
        checkNetwork();
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? "gcm" : messageType;
    }

    private void checkNetwork() throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
