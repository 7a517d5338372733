/*
 * Contract between the camera code and a face-mask model: recognizeImage takes one face bitmap and
 * returns a ranked list of Recognition values, each an immutable triple of index id, label and
 * score.
 */
package com.ralleren.ivo.ui.riderrecognition.tflite;

import android.graphics.Bitmap;

import java.util.List;

public interface MaskClassifier {

    /**
     * One class of the mask model: id is the class index as a string ("0" is a masked face),
     * title its label and confidence its score.
     */
    class Recognition {
        private final String id;
        private final String title;
        /**
         * The score is boxed, so a null score would throw when it is unboxed for Float.compare.
         */
        private final Float confidence;

        public Recognition(final String id, final String title, final Float confidence) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }
    }

    /**
     * Returns every class of the model for the face, best first.
     */
    List<Recognition> recognizeImage(Bitmap bitmap);
}
