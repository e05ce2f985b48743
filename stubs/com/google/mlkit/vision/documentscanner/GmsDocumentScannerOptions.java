/*
 * Stand-in for ML Kit's document scanner options. The scanner is a part of the device that no
 * registry serves; this class only lets the app's code build its options.
 */
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_PDF = 2;

    public static class Builder {
        public Builder setScannerMode(int mode) {
            return this;
        }

        public Builder setGalleryImportAllowed(boolean allowed) {
            return this;
        }

        public Builder setResultFormats(int... formats) {
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions();
        }
    }
}
