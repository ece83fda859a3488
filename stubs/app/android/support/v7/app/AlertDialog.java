/*
 * Each Builder method forwards to a framework AlertDialog.Builder and returns this; b() returns
 * the created dialog without showing it.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;

/** Stand-in for the shrunk support-library AlertDialog: its Builder hands on to the framework's. */
public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context, int themeResId) {
            builder = new android.app.AlertDialog.Builder(context, themeResId);
        }

        /** Message. */
        public Builder b(CharSequence message) { builder.setMessage(message); return this; }

        public Builder b(int messageId) { builder.setMessage(messageId); return this; }

        /** Cancelable. */
        public Builder a(boolean cancelable) { builder.setCancelable(cancelable); return this; }

        /** Positive button. */
        public Builder a(int textId, OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Negative button. */
        public Builder b(int textId, OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog b() { return builder.create(); }
    }
}
