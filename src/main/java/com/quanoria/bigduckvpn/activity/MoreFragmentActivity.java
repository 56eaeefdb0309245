/*
 * Shows one device reading chosen by the CODE_ACTIVITY extra: memory from ActivityManager, or
 * battery temperature or level from the sticky battery broadcast. Any other or missing code leaves
 * the layout's title and reading as they are.
 */
package com.quanoria.bigduckvpn.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.TextView;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.connection_util.TrafficFormats;

/**
 * The screen named by the extra CODE_ACTIVITY: COOLER shows the battery temperature, PHONEBOOSTER
 * the free and total memory, BATTERYSAVER the battery level.
 */
public class MoreFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        TextView title = findViewById(R.id.tv_more_title);
        TextView reading = findViewById(R.id.tv_more_reading);
        // Null when the extra is absent; the constant-first equals calls below then are all false.
        String code = getIntent().getStringExtra("CODE_ACTIVITY");
        if ("PHONEBOOSTER".equals(code)) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
            title.setText("Phone Booster");
            // availMem and totalMem are bytes; TrafficFormats.format scales them, e.g. 2147483648
            // becomes "2.0 GB".
            reading.setText("Free memory: " + TrafficFormats.format(memory.availMem)
                    + " of " + TrafficFormats.format(memory.totalMem));
            // Returns early so the battery intent is never requested for this screen.
            return;
        }
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if ("COOLER".equals(code)) {
            title.setText("CPU Cooler");
            // EXTRA_TEMPERATURE is in tenths of a degree, so 312 shows as 31.2 °C.
            reading.setText("Battery temperature: "
                    + battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0 + " °C");
        } else if ("BATTERYSAVER".equals(code)) {
            title.setText("Battery Saver");
            // Integer arithmetic: level 45 with scale 100 gives 4500 / 100 = 45; multiplying first
            // keeps the result from truncating to 0 whenever level is below scale.
            reading.setText("Battery level: " + battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) + " %");
        }
    }
}
