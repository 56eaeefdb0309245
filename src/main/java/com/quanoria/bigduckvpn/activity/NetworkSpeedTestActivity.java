/*
 * Measures download speed when the start button is tapped: the address comes from preferences, the
 * whole response is read on a worker thread, and the result text is posted back to the UI thread.
 * measure counts bytes and elapsed time and turns them into megabits per second.
 */
package com.quanoria.bigduckvpn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.quanoria.bigduckvpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads from the test address (the "speedTestUrl" setting, by default R.string.speed_test_url)
 * and shows the download speed in Mbps.
 */
public class NetworkSpeedTestActivity extends Activity {

    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        resultText = findViewById(R.id.tv_speed_result);
        findViewById(R.id.btn_start_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultText.setText("Testing…");
                // Read at tap time, so a changed setting applies to the next test without
                // reopening the screen.
                final String address = PreferenceManager.getDefaultSharedPreferences(NetworkSpeedTestActivity.this)
                        .getString("speedTestUrl", getString(R.string.speed_test_url));
                // Network reads are not allowed on the main thread, so each tap starts its own
                // download thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String result = measure(address);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultText.setText(result);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private static String measure(String address) {
        // elapsedRealtime is monotonic, so a wall-clock change during the test does not skew the
        // result.
        long start = SystemClock.elapsedRealtime();
        long bytes = 0;
        byte[] buffer = new byte[8192];
        // The body is read and discarded, only its length counts; try-with-resources closes the
        // stream on success and on failure.
        try (InputStream in = new URL(address).openStream()) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes += read;
            }
        } catch (IOException e) {
            // Also covers a malformed address, since MalformedURLException is an IOException.
            return "Speed test failed: " + e.getMessage();
        }
        // Clamped to at least 1 ms so an instant finish cannot divide by zero.
        double seconds = Math.max(SystemClock.elapsedRealtime() - start, 1) / 1000.0;
        // Bytes to bits per second in millions: 1250000 bytes in 2000 ms give 10000000 / 2 /
        // 1000000 = "5.00 Mbps".
        return String.format(Locale.US, "%.2f Mbps", bytes * 8 / seconds / 1000000);
    }
}
