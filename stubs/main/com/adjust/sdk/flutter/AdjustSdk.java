/*
 * Stand-in for the attribution service's Flutter plugin (com.adjust.sdk.flutter.AdjustSdk), an
 * outside service that is not rebuilt here: it records and logs each link the app is opened with.
 */
package com.adjust.sdk.flutter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdjustSdk {
    private static final List<Uri> openedUrls = Collections.synchronizedList(new ArrayList<>());

    public static void appWillOpenUrl(Uri url, Context context) {
        openedUrls.add(url);
        Log.i("AdjustSdk", "appWillOpenUrl " + url);
    }

    /** The links handed over so far (null for an opening without a link). */
    public static List<Uri> getOpenedUrls() {
        return new ArrayList<>(openedUrls);
    }
}
