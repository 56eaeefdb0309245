/*
 * Opens the home screen through the launcher before every test, then drives it by clicks, drawer
 * menu actions and back presses, and checks the texts and flags it shows and the intents it
 * starts. Started intents are taken one at a time from Robolectric's queue through next, so each
 * test reads them in the order its clicks started them. The expected values rest on the app's
 * server data: United States is selected at start, and the picker lists four countries with
 * Germany at row 1.
 */
package com.quanoria.bigduckvpn.activity;

import static com.quanoria.bigduckvpn.activity.AppStartTest.follow;
import static com.quanoria.bigduckvpn.activity.AppStartTest.followFromLauncher;
import static com.quanoria.bigduckvpn.activity.AppStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.model.ServerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The home screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Set anew by openHome before each test, so no test sees another test's clicks, drawer state
     * or dialogs.
     */
    private FreeHomeActivity home;

    @Before
    public void openHome() throws Exception {
        home = followFromLauncher();
    }

    /**
     * Fails with a ClassCastException, not an assertion error, if the id names a view that is not
     * a TextView.
     */
    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls step through the
     * started activities in order. When nothing was started it gives null, and the caller's
     * getComponent then throws.
     */
    private Intent next() {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void showsSelectedServer() {
        assertEquals("United States", text(R.id.tv_server_name));
        assertEquals("9 Mbps", text(R.id.circleView));
        assertEquals("45", text(R.id.circleView2));
        // getCreatedFromResId compares the resource the flag was loaded from, not its pixels, so
        // the image set must be exactly R.drawable.us.
        assertEquals(R.drawable.us, shadowOf(((ImageView) home.findViewById(R.id.iv_server_list))
                .getDrawable()).getCreatedFromResId());
        assertEquals("Connect", text(R.id.tv_status));
    }

    @Test
    @Config(qualifiers = "tr")
    public void turkishLocaleShowsFlagOfCountryCodeWithI() throws Exception {
        home.connectToServer(new ServerInfo("it1.bigduckvpn", "192.0.2.50", "70", "2097152", "Italy", "IT",
                "Y2xpZW50CmRldiB0dW4KcHJvdG8gdWRwCnJlbW90ZSAxOTIuMC4yLjUwIDExOTQK"), false, false);
        // The activity started by connectToServer is the one whose flag is checked. The server
        // list is then opened directly with the country extra IT and must show the same flag.
        Activity italy = follow(home);
        assertEquals(R.drawable.it, shadowOf(((ImageView) italy.findViewById(R.id.iv_server_list))
                .getDrawable()).getCreatedFromResId());
        Activity list = start(new Intent(italy, FreeServerListActivity.class).putExtra("country", "IT"));
        assertEquals(R.drawable.it, shadowOf(((ImageView) list.findViewById(R.id.imgv))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serverPickerListsCountriesAndOpensTheirServerList() {
        home.findViewById(R.id.ll_server_list).performClick();
        // The picker opens as a popup window, so the list is found in the latest popup that the
        // application shadow recorded rather than among the activity's own views.
        ListView list = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.homeCountryList);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Germany", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        Intent intent = next();
        assertEquals(FreeServerListActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the country code DE, not the shown name Germany.
        assertEquals("DE", intent.getStringExtra("country"));
    }

    @Test
    public void settingsButtonOpensSettings() {
        home.findViewById(R.id.iv_setting).performClick();
        assertEquals(FreeSettingsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLinks() {
        home.findViewById(R.id.iv_action_menu).performClick();
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals(View.VISIBLE, nav.getVisibility());

        String[] screens = {NetworkSpeedTestActivity.class.getName(), FreeHomeActivity.class.getName()};
        int[] screenItems = {R.id.nav_speedtest, R.id.nav_home};
        // The second item, nav_home, starts FreeHomeActivity again. The drawer must be GONE after
        // each item, so the second pass checks that it stays closed.
        for (int i = 0; i < screenItems.length; i++) {
            nav.getMenu().performIdentifierAction(screenItems[i], 0);
            assertEquals(screens[i], next().getComponent().getClassName());
            assertEquals(View.GONE, nav.getVisibility());
        }
        String[] codes = {"COOLER", "PHONEBOOSTER", "BATTERYSAVER"};
        int[] moreItems = {R.id.nav_cpucooler, R.id.nav_speedbooster, R.id.nav_batterysaver};
        // These three items are told apart only by the CODE_ACTIVITY extra of the intent they
        // start, so only that extra is checked.
        for (int i = 0; i < moreItems.length; i++) {
            nav.getMenu().performIdentifierAction(moreItems[i], 0);
            assertEquals(codes[i], next().getStringExtra("CODE_ACTIVITY"));
        }
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = next();
        // Share wraps an ACTION_SEND intent in a chooser, and the wrapped intent is read back from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        nav.getMenu().performIdentifierAction(R.id.rate_us, 0);
        assertEquals("market://details?id=com.quanoria.bigduckvpn", next().getDataString());
        nav.getMenu().performIdentifierAction(R.id.privacypolicy, 0);
        // The privacy policy and more-apps links are compared with the string resources, so
        // changing those texts does not break the test.
        assertEquals(home.getString(R.string.privacy_policy), next().getDataString());
        nav.getMenu().performIdentifierAction(R.id.moreapp, 0);
        assertEquals(home.getString(R.string.more_app), next().getDataString());
    }

    @Test
    public void backClosesOpenDrawerElseAsksToExit() {
        home.findViewById(R.id.iv_action_menu).performClick();
        // The first back press only closes the open drawer. The assertNull holds because no dialog
        // has been shown yet in this test.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.nav_view).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // iv_close dismisses the exit dialog and leaves the activity running.
        exit.findViewById(R.id.iv_close).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // A third back press shows the dialog again, and getLatestDialog now returns that new
        // dialog; its iv_exit finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_exit).performClick();
        assertTrue(home.isFinishing());
    }
}
