/*
 * Stand-in for ML Kit's BarcodeScannerOptions (com.google.mlkit:barcode-scanning), whose served
 * build needs the Android-only native libbarhopper_v3.so. Only the builder calls the app makes.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    final int[] formats;

    private BarcodeScannerOptions(int[] formats) {
        this.formats = formats;
    }

    public static class Builder {
        /**
         * Left unset, this reads no format, unlike ML Kit, whose default is all formats.
         */
        private int[] formats = new int[0];

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = new int[moreFormats.length + 1];
            formats[0] = format;
            System.arraycopy(moreFormats, 0, formats, 1, moreFormats.length);
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
