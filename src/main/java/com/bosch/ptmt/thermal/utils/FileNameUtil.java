/*
 * Extracts a Uri from an incoming intent. It tries the intent's data, then the EXTRA_STREAM extra,
 * then EXTRA_TEXT parsed as a URI, and finally the intent's own intent-scheme URI. A null intent
 * returns null.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Intent;
import android.net.Uri;

public class FileNameUtil {

    public static Uri getUri(Intent intent) {
        if (intent == null) {
            return null;
        }

        if (intent.getData() != null) {
            return intent.getData();
        }

        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            return (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            return Uri.parse(intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        }

        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }
}
