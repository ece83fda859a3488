/*
 * Each test starts a fresh ApiServer on a free port, launches FreeVPN under Robolectric and drives
 * it as a user would, by clicking the button, the flag and dialog buttons. It then checks toasts,
 * dialogs, the flag's drawable, started activities and services, Preferences and what the server
 * recorded. Replies arrive asynchronously, so each wait goes through waitFor, which sleeps and
 * idles the main looper until a condition holds. State in the singletons and in Preferences
 * carries from one test to the next, so tests reset the chosen VPN, clear the cached panel, or
 * pick ban_ver values above earlier ones.
 */
package com.mirarex.psiphonprovpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import com.a.a.a.l;
import com.mirarex.psiphonprovpn.device.DeviceInfo;
import com.mirarex.psiphonprovpn.network.ApiClient;
import com.mirarex.psiphonprovpn.network.JsonResponseHandler;
import com.mirarex.psiphonprovpn.network.PanelManager;
import com.mirarex.psiphonprovpn.network.RunningAppsManager;
import com.mirarex.psiphonprovpn.network.VpnSelector;
import com.mirarex.psiphonprovpn.server.ApiServer;

import a.a.a.a.e_2;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job through FreeVPN as the user drives it, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FreeVPNTest {
    private ApiServer server;
    private FreeVPN activity;
    private Button fab;

    /** Starts the API stand-in on a free port and points both of the app's servers at it. */
    static ApiServer serve() throws Exception {
        // Port 0 lets the system pick a free port; url() then reports the port actually bound.
        ApiServer server = new ApiServer(0);
        System.setProperty("api.url", server.url());
        System.setProperty("worker.api.url", server.url());
        return server;
    }

    @Before
    public void startServer() throws Exception {
        server = serve();
        // The singletons outlive a test; no choice is carried into the next one.
        VpnSelector.getInstance().setChosenVpn(-1, false);
    }

    @After
    public void stopServer() { server.stop(); }

    /** Runs the main looper, where replies land, until done holds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, so one that already holds returns without
        // idling. Otherwise the loop allows 500 rounds of 20 ms, about 10 s, before failing.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets replies still on their way land. */
    private static void settle() throws Exception {
        // Settling runs waitFor's idle rounds for 500 ms, about 25 of them, well inside its
        // timeout.
        final long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Launches FreeVPN and waits for its panel reply. */
    static FreeVPN launchFreeVPN() throws Exception {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // fired the panel fetch.
        FreeVPN activity = Robolectric.buildActivity(FreeVPN.class).setup().get();
        // The wait ends when the panel reply is cached under PanelInfo or a toast appeared. The
        // second case covers replies such as an unsupported version, which toast and cache
        // nothing. Preferences.get gives "" for a missing key, so isEmpty means not yet cached.
        waitFor(() -> !Preferences.getInstance().get("PanelInfo").isEmpty()
            || ShadowToast.shownToastCount() > 0);
        return activity;
    }

    private void launch() throws Exception {
        activity = launchFreeVPN();
        fab = activity.findViewById(R.id.fab);
    }

    /** Waits for the connect reply and gives the system's VPN consent; returns the started service. */
    static Intent consentToVpn(FreeVPN activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // get rather than peek takes the consent request off the queue. receiveResult then
        // delivers RESULT_OK to onActivityResult, which starts the service.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        // peek leaves the service intent queued, so callers can still inspect it.
        return shadowOf(activity).peekNextStartedService();
    }

    private int flag() {
        ImageView flag = activity.findViewById(R.id.location_image);
        // This is the drawable resource id the image was loaded from, compared against R.drawable
        // flags.
        return shadowOf(flag.getDrawable()).getCreatedFromResId();
    }

    /**
     * This finds a dialog by its message text among every dialog shown so far, taking the first
     * match.
     */
    private AlertDialog dialog(int messageId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (activity.getString(messageId).equals(shadowOf((AlertDialog) dialog).getMessage())) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + activity.getString(messageId));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets any work that the button's listener posted to the main looper run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launchLoadsPanelAndReplaysItWhenBothServersFail() throws Exception {
        launch();
        // The server numbers entries from 1, so the three entries have no key 0.
        assertEquals(3, PanelManager.getInstance().getVpnList().size());
        // With no entry under id 0 and no choice, the reply's first entry is taken.
        assertFalse(PanelManager.getInstance().getVpnList().containsKey(0));
        assertEquals(R.drawable.united_states_flag, flag());
        // With no saved choice, id 1 is the reply's first entry, shown with the United States
        // flag.
        assertEquals(1, VpnSelector.getInstance().getChosenVpnId());
        // The tips text from the panel reply is shown as the latest alert dialog.
        assertEquals(server.data.getString("tips"), latestMessage());
        assertFalse(PanelManager.getInstance().getShowAd());
        assertEquals(server.data.getString("download_url"), PanelManager.getInstance().getDownloadUrl());
        assertTrue(new JSONObject(Preferences.getInstance().get("PanelInfo")).has("vpn_list"));

        // With the server stopped, both request targets fail. The cached PanelInfo is replayed, so
        // the tips dialog shows again.
        server.stop();
        final Dialog tips = ShadowAlertDialog.getLatestAlertDialog();
        PanelManager.getInstance().fetchPanelInfo(false);
        // The wait compares dialog identity, so only a newly shown dialog ends it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != tips);
        assertEquals(server.data.getString("tips"), latestMessage());
    }

    @Test
    public void unsupportedVersionToastsTheReason() throws Exception {
        // The app reports version 1.0, so the server compares 1.0 with 2.0 (-1) and replies with a
        // failure whose reason is toasted and nothing is cached.
        server.data.put("oldest_version", "2.0");
        launch();
        assertEquals("Version 1.0 is no longer supported, please update.", ShadowToast.getTextOfLatestToast());
        assertTrue(Preferences.getInstance().get("PanelInfo").isEmpty());
    }

    @Test
    public void locationTooltipShowsOnPanelLoadsTwoToFour() throws Exception {
        launch();
        assertEquals(0, ShadowToast.shownToastCount());
        // Loads 2 to 5 each wait for PANEL_INFO_TIME to change, which marks a processed reply. The
        // tooltip toast must appear on loads 2, 3 and 4 but not on load 5, and never on the first
        // launch.
        for (int load = 2; load <= 5; load++) {
            final String count = Preferences.getInstance().get("PANEL_INFO_TIME");
            int toasts = ShadowToast.shownToastCount();
            PanelManager.getInstance().fetchPanelInfo(false);
            waitFor(() -> !Preferences.getInstance().get("PANEL_INFO_TIME").equals(count));
            assertEquals("load " + load, load <= 4 ? toasts + 1 : toasts, ShadowToast.shownToastCount());
        }
        assertEquals(activity.getString(R.string.location_tooltip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingOpensStorePageAndRecordsComment() throws Exception {
        launch();
        // The rating dialog shows because this uuid has not yet sent a comment. Its positive
        // button opens the market: link and sends the comment request that the server records.
        click(dialog(R.string.five_stars_tips), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.mirarex.psiphonprovpn",
            shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> server.commented.contains(DeviceInfo.getUuid()));

        // Nothing handles market: links, so the web page opens.
        String web = "https://play.google.com/store/apps/details?id=com.mirarex.psiphonprovpn";
        // A browser is registered for the https page only. With checkActivities(true), Robolectric
        // fails to start intents that no activity resolves, so the market: link fails and
        // openMarketPage falls back to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        PanelManager.getInstance().openMarketPage();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateDialogOpensDownloadUrl() throws Exception {
        // 1.1 is above the app's 1.0, so the reply sets update_checker and the update dialog
        // shows.
        server.data.put("newest_version", "1.1");
        launch();
        click(dialog(R.string.update_ready), DialogInterface.BUTTON_POSITIVE);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.data.getString("download_url"), download.getDataString());
    }

    @Test
    public void connectStartsVpnServiceWithTheReply() throws Exception {
        launch();
        // The connecting text shows at once on click, before any reply arrives.
        fab.performClick();
        assertEquals(activity.getString(R.string.connecting), fab.getText().toString());
        Intent vpn = consentToVpn(activity);
        assertEquals(VpnTunnelService.class.getName(), vpn.getComponent().getClassName());
        // These are the chosen location's servers from the data file, split into parallel arrays
        // in the same order.
        assertArrayEquals(new String[] {"us1.vpn.example", "us2.vpn.example"}, vpn.getStringArrayExtra("domains"));
        assertArrayEquals(new int[] {443, 8443}, vpn.getIntArrayExtra("ports"));
        assertArrayEquals(new int[] {70, 30}, vpn.getIntArrayExtra("priorities"));
        // The key must be one the server generated for this connect request.
        assertTrue(server.keys.contains(vpn.getStringExtra("key")));
        assertEquals(activity.getString(R.string.connected), fab.getText().toString());
    }

    @Test
    public void connectErrorsToastOrShowTheFailedDialog() throws Exception {
        launch();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the click stops at the network check; the saved NetworkInfo is
        // restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fab.performClick();
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // Settling gives any stray request time to reach the server before checking that none
        // came.
        settle();
        assertTrue(server.received("connect").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // 99 is not a vpn_id in the data file, so the server replies with a failure whose reason
        // is toasted.
        VpnSelector.getInstance().setChosenVpn(99, false);
        fab.performClick();
        // The wait matches on the reason's prefix, because until then the no_network toast is
        // still the latest one.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Location"));
        assertEquals("Location 99 is not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.tap_to_connect), fab.getText().toString());

        // With the server down, each click fails. The first two failures toast connection_fail;
        // the third shows the connection_failed_again dialog with no toast, which means a failure
        // count carries over between clicks.
        server.stop();
        for (int failure = 1; failure <= 3; failure++) {
            int toasts = ShadowToast.shownToastCount();
            fab.performClick();
            waitFor(() -> fab.getText().toString().equals(activity.getString(R.string.tap_to_connect)));
            if (failure < 3) {
                assertEquals(toasts + 1, ShadowToast.shownToastCount());
                assertEquals(activity.getString(R.string.connection_fail), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(toasts, ShadowToast.shownToastCount());
                assertEquals(activity.getString(R.string.connection_failed_again), latestMessage());
            }
        }
    }

    @Test
    public void chosenLocationIsSavedRestoredWithinTheHourAndConnectedTo() throws Exception {
        launch();
        activity.findViewById(R.id.location_image).performClick();
        // Item 1 is the second entry, Japan, whose vpn_id is saved as "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(R.drawable.japan_flag, flag());
        assertEquals("2", Preferences.getInstance().get("CHOOSE_VPN_ID"));

        fab.performClick();
        assertArrayEquals(new String[] {"jp1.vpn.example"}, consentToVpn(activity).getStringArrayExtra("domains"));
        // The connect request carried the restored pick's vpn_id, not the default.
        assertEquals("2", server.received("connect").get(0).get("vpn_id"));

        // A new start within the hour restores the choice, and its flag.
        VpnSelector.getInstance().setChosenVpn(1, false);
        // Clearing PanelInfo makes launchFreeVPN wait for a fresh reply instead of returning at
        // once on the cached one.
        Preferences.getInstance().put("PanelInfo", "");
        launch();
        assertEquals(2, VpnSelector.getInstance().getChosenVpnId());
        assertEquals(R.drawable.japan_flag, flag());
        // Backdating CHOOSE_VPN_ID_TIME by 3600 seconds makes the saved pick an hour old, so
        // restoreChoice no longer applies it and id 1 stays.
        Preferences.getInstance().put("CHOOSE_VPN_ID_TIME", Long.toString(System.currentTimeMillis() / 1000L - 3600));
        VpnSelector.getInstance().setChosenVpn(1, false);
        VpnSelector.getInstance().restoreChoice();
        assertEquals(1, VpnSelector.getInstance().getChosenVpnId());
    }

    @Test
    public void banListIsParsedCachedAndKeptWhileCurrent() throws Exception {
        // Above any ban_ver that an earlier test left in the singleton.
        server.data.put("ban_ver", 3);
        launch();
        // The ban list reply is cached under HttpsRunningApps; the wait ends once it is stored.
        waitFor(() -> !Preferences.getInstance().get("HttpsRunningApps").isEmpty());
        Set<String> banned = new HashSet<>();
        banned.add("com.example.torrent");
        banned.add("com.example.miner");
        assertEquals(banned, RunningAppsManager.getInstance().getBannedApps().keySet());
        String cached = Preferences.getInstance().get("HttpsRunningApps");

        // Same ban_ver, other list: the app reports the cached version and keeps its list.
        server.data.put("ban_list", new JSONArray().put("com.example.other"));
        RunningAppsManager.getInstance().refreshBanList();
        // Waiting for the fourth running_apps request ensures the explicit refresh has reached the
        // server.
        waitFor(() -> server.received("running_apps").size() == 4);
        settle();
        // The refresh reported ban_ver 3, equal to the server's, so the server answered that the
        // list is current and the cached list stayed.
        assertEquals(3, new JSONObject(server.received("running_apps").get(3).get("info")).getInt("ban_ver"));
        assertEquals(banned, RunningAppsManager.getInstance().getBannedApps().keySet());
        assertEquals(cached, Preferences.getInstance().get("HttpsRunningApps"));
    }

    /** Counts what the shared handler reports. */
    private static class CountingHandler extends JsonResponseHandler {
        int successes;
        int failures;

        @Override
        public void onSuccess(int statusCode, e_2[] headers, JSONObject response) { successes++; }

        @Override
        public void onFailure(int httpStatus, Throwable error) { failures++; }
    }

    private CountingHandler send() {
        CountingHandler handler = new CountingHandler();
        // The comment request also adds "handler-test" to the server's commented set.
        l params = new l();
        params.a("uuid", "handler-test");
        ApiClient.sendRequest("comment", params, true, handler);
        return handler;
    }

    @Test
    public void jsonResponseHandlerTakesFirstSuccessAndReportsOnlyBothFailures() throws Exception {
        final CountingHandler bothUp = send();
        // Both targets receive the request and both succeed, yet the handler counts a single
        // success.
        waitFor(() -> server.received("comment").size() == 2 && bothUp.successes > 0);
        settle();
        assertEquals(1, bothUp.successes);

        // A server stopped right after it starts gives a URL on a port that nobody listens on.
        ApiServer down = new ApiServer(0);
        down.stop();
        System.setProperty("worker.api.url", down.url());
        final CountingHandler oneDown = send();
        waitFor(() -> oneDown.successes > 0);
        settle();
        // With only the worker target down, the failure is not reported; the success still
        // arrives.
        assertEquals(0, oneDown.failures);

        server.stop();
        final CountingHandler bothDown = send();
        // With both targets down, exactly one failure is reported and no success.
        waitFor(() -> bothDown.failures > 0);
        settle();
        assertEquals(1, bothDown.failures);
        assertEquals(0, bothDown.successes);
    }
}
