/*
 * Stand-in for ML Kit's scanning result: reads the PDF's Uri from the scanner's result intent.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

public class GmsDocumentScanningResult {
    private final Pdf pdf;

    private GmsDocumentScanningResult(Pdf pdf) {
        this.pdf = pdf;
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return null;
        }
        return new GmsDocumentScanningResult(new Pdf(intent.getData()));
    }

    public Pdf getPdf() {
        return pdf;
    }

    /**
     * ML Kit's Pdf also reports its page count; this stub carries only the Uri.
     */
    public static class Pdf {
        private final Uri uri;

        Pdf(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
