/*
 * Opens the home screen with the server from pickServer, neither fast nor automatic, and finishes
 * at once without setting any layout.
 */
package com.quanoria.bigduckvpn.activity;

import android.os.Bundle;

/** The launcher: picks a server and opens the home screen with it. */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectToServer(pickServer(), false, false);
    }
}
