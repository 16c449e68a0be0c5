// Stand-in for Google Play services, which can't be had here: GCM registration answers at once,
// without the network, with "gcm-" followed by an id stable for the app and the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String key = mContext.getPackageName() + Arrays.toString(senderIds);
        return "gcm-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
    }
}
