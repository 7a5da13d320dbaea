/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, not served on
 * Maven Central). Only the members the app calls: getInstance, register and getMessageType.
 * There is no Google connection here: register hands out this install's registration token (made
 * once for the sender id and kept in the app's preferences, as a real token stays the same until
 * the app is reinstalled), and getMessageType reads the message_type extra of a received push.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    static final String PREFS = "gcm_stand_in";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Blocking, like the real call: refused on the main thread and without a sender id.
     */
    public String register(String... senderIds) throws IOException
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new IOException("MAIN_THREAD");
        }
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
        {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = "token_" + String.join(",", senderIds);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(key, null);
        if (token == null)
        {
            token = context.getPackageName() + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }

    /**
     * A push without a message_type extra is an ordinary message.
     */
    public String getMessageType(Intent intent)
    {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
        {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
