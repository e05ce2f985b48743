/*
 * Stand-in for ML Kit's document scanning entry point: hands out the scanner stand-in.
 */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner();
    }
}
