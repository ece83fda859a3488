/*
 * Starts the API server on a free port and launches FreeVPN. It prints the screen after launch,
 * after the connect tap and after the reply: the flag's resource name, the button text, any
 * showing dialogs, the latest toast, and any started service with its extras. The reply is awaited
 * by polling until either a consent request is pending or the button leaves its connecting text.
 */
package com.mirarex.psiphonprovpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.mirarex.psiphonprovpn.server.ApiServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): serves the API stand-in on a free loopback port and runs
 * FreeVPN under Robolectric, its host here, doing a user's part: launch, then tap connect.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        ApiServer server = FreeVPNTest.serve();
        FreeVPN activity = FreeVPNTest.launchFreeVPN();
        show(activity, "launched");

        Button fab = activity.findViewById(R.id.fab);
        fab.performClick();
        show(activity, "connect tapped");
        String connecting = fab.getText().toString();
        // The text check ends the wait on failures, where the button leaves its connecting text
        // and no consent request comes.
        FreeVPNTest.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
            || !fab.getText().toString().equals(connecting));
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
            System.out.println("(the system asks for VPN consent; the user allows it)");
            // A consent request is only pending when VpnService.prepare returned an intent;
            // otherwise the service was already started.
            FreeVPNTest.consentToVpn(activity);
        }
        show(activity, "connect reply");
        server.stop();
    }

    private static void show(FreeVPN activity, String moment) {
        System.out.println("=== Screen, " + moment);
        ImageView flag = activity.findViewById(R.id.location_image);
        int flagId = shadowOf(flag.getDrawable()).getCreatedFromResId();
        System.out.println("flag: " + activity.getResources().getResourceEntryName(flagId));
        System.out.println("button: " + ((Button) activity.findViewById(R.id.fab)).getText());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so that the next screen prints only toasts shown after this one.
            ShadowToast.reset();
        }
        Intent service = shadowOf(activity).peekNextStartedService();
        if (service != null) {
            System.out.println("VPN service started: " + service.getComponent().getClassName());
            Bundle extras = service.getExtras();
            for (String key : extras.keySet()) {
                // Wrapping the value in a one-element array lets deepToString print arrays by
                // their contents, and the outer brackets are then cut off. So int[]{443, 8443}
                // becomes [[443, 8443]] and prints as [443, 8443], and a string prints as itself.
                String value = Arrays.deepToString(new Object[] {extras.get(key)});
                System.out.println("  " + key + " = " + value.substring(1, value.length() - 1));
            }
        }
    }
}
