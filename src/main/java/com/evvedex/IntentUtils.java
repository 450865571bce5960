/*
 * Builds intents from string resources and the given values. createShareIntent returns a chooser
 * for the caller to start, while sendEmail starts its activity itself.
 */
package com.evvedex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for sharing the app and sending email.
 */
public final class IntentUtils {
    /**
     * A chooser for sending a text that names the app.
     */
    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // share_text is formatted with the app name as its argument.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getString(R.string.app_name)));
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }

    /**
     * Starts a mail to the address with the subject and text.
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        // ACTION_SENDTO with a mailto Uri offers only apps that handle mail. With none installed,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }
}
