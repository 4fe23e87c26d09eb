// Stand-in for GCM's GoogleCloudMessaging (not served by any registry here): register hands out a
// new registration id, send keeps the upstream message, getMessageType reads the push intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** Upstream messages sent through send(), oldest first. */
    public static final List<Bundle> SENT = new ArrayList<>();
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        // The id is made up locally; GCM obtains it from its servers.
        return "reg-" + UUID.randomUUID();
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        if (to == null || msgId == null) {
            throw new IllegalArgumentException("Missing 'to' or 'msgId'");
        }
        synchronized (SENT) {
            // A copy is kept in SENT; GCM sends it upstream instead.
            Bundle message = new Bundle(data);
            message.putString("to", to);
            message.putString("msgId", msgId);
            SENT.add(message);
        }
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
