/*
 * Drives app start under Robolectric: the manifest's launcher intent builds the launcher activity,
 * and the activity it starts next is built and shown in turn. The helpers are static and shared
 * with ConnectionTest. The tests check the server handed to the home screen and the country label
 * shown, and one renders the window to a PNG.
 */
package com.quanoria.bigduckvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.model.ServerInfo;

import de.blinkt.openvpn.core.n;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: starts the app from the manifest's launcher activity, follows it to the
 * home screen and writes that screen to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Starts the manifest's launcher activity, with no VPN active as on a fresh start (the VPN state
     * is static and outlives a test), and follows the activity it opens.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T followFromLauncher() throws Exception {
        // Static fields survive between tests in one process, so the active server is cleared
        // before each start.
        BaseActivity.activeServer = null;
        n.a("NOPROCESS", "", 0, n.c_2.LEVEL_NOTCONNECTED);
        Context context = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity; start would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (T) follow(start(launch));
    }

    /** Builds and shows the activity that the intent names. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so views are laid out before
        // the test reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Shows the activity that the given one started last. */
    static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity consumes the recorded intent, so each call follows a later start.
        return start(shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void launcherOpensHomeWithFastestServerAndWritesScreen() throws Exception {
        FreeHomeActivity home = followFromLauncher();
        // With no country set, the fastest seeded server, us1.bigduckvpn, is expected.
        assertEquals("us1.bigduckvpn", home.getIntent()
                .<ServerInfo>getParcelableExtra(ServerInfo.class.getCanonicalName()).getHostName());
        assertEquals("United States", ((TextView) home.findViewById(R.id.tv_server_name)).getText());

        View screen = home.getWindow().getDecorView();
        // The NATIVE graphics mode set on the class makes the drawn pixels real.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory; the target folder must exist or the stream
        // throws.
        File file = new File("target/home-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen written to " + file);
    }

    @Test
    public void launcherPrefersCountryChosenInSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("selectedCountry", "Germany").commit();
        FreeHomeActivity home = followFromLauncher();
        // The label follows the saved country rather than the fastest server overall.
        assertEquals("Germany", ((TextView) home.findViewById(R.id.tv_server_name)).getText());
    }
}
