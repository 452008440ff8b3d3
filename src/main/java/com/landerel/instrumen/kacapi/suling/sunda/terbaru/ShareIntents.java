package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.Activity;
import android.content.Intent;

/**
 * Intents that share the app.
 */
public final class ShareIntents {
    private ShareIntents() {
    }

    /**
     * A chooser for a plain-text message that names the app and links to its store page.
     */
    public static Intent createShareIntent(Activity activity) {
        String appName = activity.getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, appName)
                + " market://details?id=" + activity.getPackageName());
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
