package com.mirarex.psiphonprovpn.auto_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mirarex.psiphonprovpn.R;
import com.mirarex.psiphonprovpn.network.PanelManager;

public class UpdateChecker {
    /**
     * Tells that an update is ready. The download URL is read when the button is tapped, since
     * the panel reply sets it after calling this.
     */
    public static void check(final Activity activity) {
        // Always shows the dialog; whether an update is due is the caller's decision. Later only
        // closes it.
        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setMessage(R.string.update_ready)
            .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(PanelManager.getInstance().getDownloadUrl())));
                }
            })
            .setNegativeButton(R.string.five_stars_tips_later, null)
            .show();
    }
}
