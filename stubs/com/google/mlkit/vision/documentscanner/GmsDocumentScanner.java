/*
 * Stand-in for ML Kit's document scanner, the device's part: its start intent opens the activity
 * that answers ACTION_SCAN, and fails when the device has none. That activity returns the PDF's
 * Uri as the result intent's data; this stand-in makes no PDF of its own.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent intent = new Intent(ACTION_SCAN);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return Tasks.forException(new IllegalStateException("No document scanner on this device"));
        }
        return Tasks.forResult(
            PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
