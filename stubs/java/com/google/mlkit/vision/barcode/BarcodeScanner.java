/*
 * Stand-in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning), whose served build
 * needs the Android-only native libbarhopper_v3.so. Only process(InputImage): the image's bitmap
 * (rotation 0, as the app passes it) goes to ZXing core (served, pure Java) as an
 * RGBLuminanceSource through a HybridBinarizer, read for the QR and Aztec formats the options ask
 * for; at most one code per image. boundingBox: the smallest rectangle holding ZXing's result
 * points (for QR the finder pattern centres, so it lies a little inside the code). Nothing
 * readable gives an empty list. Decoding runs at once; the returned Task (the served
 * play-services-tasks) is complete, so its listeners are posted to the main looper.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Any other ML Kit format value, FORMAT_ALL_FORMATS included, maps to nothing here and is
        // never found, while ML Kit would decode it.
        for (int format : options.formats) {
            if (format == Barcode.FORMAT_QR_CODE) formats.add(BarcodeFormat.QR_CODE);
            if (format == Barcode.FORMAT_AZTEC) formats.add(BarcodeFormat.AZTEC);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        List<Barcode> barcodes = new ArrayList<>();
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (ResultPoint point : result.getResultPoints()) {
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
            barcodes.add(new Barcode(new Rect((int) left, (int) top, (int) right, (int) bottom), result.getText()));
        } catch (ReaderException e) {
            // no readable code in this image
        }
        return Tasks.forResult(barcodes);
    }
}
