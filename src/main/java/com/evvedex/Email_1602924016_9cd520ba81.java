/*
 * Opens an email draft: runIntent reads the address, subject and body from string resources
 * through the application context and passes them to IntentUtils.sendEmail.
 */
package com.evvedex;

import android.content.Context;
import android.content.res.Resources;

public class Email_1602924016_9cd520ba81 {
    public void runIntent(final Context context) {
        final Resources resources = context.getApplicationContext().getResources();
        IntentUtils.sendEmail(
            context,
            resources.getString(R.string.Email_1602924016_9cd520ba81_address),
            resources.getString(R.string.Email_1602924016_9cd520ba81_subject),
            resources.getString(R.string.Email_1602924016_9cd520ba81_text)
        );
    }
}
