// Stand-in for the Facebook Android SDK 3.x, which can't be had here: the login screen a Session
// starts for result. It answers at once: RESULT_OK when the device has a Facebook account (the
// system property "facebook.account"), RESULT_CANCELED otherwise; Back cancels it, as it does any
// screen.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(StandInAccounts.device() != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
