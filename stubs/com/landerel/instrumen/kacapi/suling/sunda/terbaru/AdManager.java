package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's glue to an ad service, which is not part of this project: it shows no
 * ad and leaves the ad container empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }

    public static void onActivityCreated() {
    }
}
