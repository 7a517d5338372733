/*
 * Defines the contract for a face matcher that registers and removes known faces, recognizes the
 * face in a bitmap and builds embeddings from one, plus the Recognition record passed through all
 * four of those calls. A Recognition starts with a default for every trip field and a blank
 * straight-face bitmap, and is then filled in through setters. It holds a front bitmap and four
 * turned-face bitmaps and embeddings, each pair kept side by side. The constructor reads the app
 * language from the MyApplication singleton, so that singleton and its utils must be reachable
 * whenever a record is built.
 */
package com.ralleren.ivo.ui.riderrecognition.tflite;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.ralleren.ivo.MyApplication;
import com.ralleren.ivo.enumuration.FaceDirection;

/**
 * Only the method shapes are fixed here; how faces are stored, matched and scored is left to each
 * implementation.
 */
public interface SimilarityClassifier {

    /**
     * A mutable record with no equals or hashCode override, so two records compare equal only when
     * they are the same object.
     */
    class Recognition {
        private String riderId;
        private String trackingId;
        private String programId;
        private String confirmationNo;
        private String riderName;
        private String pickUpDateTime;
        private String doDateTime;
        /**
         * Like most text fields here, it starts as an empty string rather than null, so the null
         * checks in toString let it through as an empty line.
         */
        private String faceCreationTime;
        private String faceBase64;
        /**
         * Starts as "F"; toString and riderData print it whenever it is not null.
         */
        private String recognizedSide;
        /**
         * Coordinates are kept as strings and start as "0", not as parsed numbers.
         */
        private String puAddress;
        private String puLat;
        private String puLng;
        private String doAddress;
        private String doLat;
        private String doLng;
        private String paymentMethod;
        private String riderLanguage;
        private String unknownFaceId;
        private String unknownFaceBase64;
        /**
         * Starts false; it changes only through setOnBoardedTrip.
         */
        private boolean isOnBoardedTrip;
        /**
         * Stored as a primitive float, while getDistance returns it boxed; the text views print it
         * as "Confidence" only when it is above zero.
         */
        private float distance;
        private float fare;
        private int recognitionCount;
        /**
         * Never null after construction, because the constructor puts a blank bitmap here; the
         * four side bitmaps below start as null.
         */
        private Bitmap straightFaceBitmap;
        private Bitmap faceLeftImage;
        private Bitmap faceRightImage;
        private Bitmap faceUpImage;
        private Bitmap faceDownImage;

        /**
         * Has no default and stays null until setExtra is called.
         */
        private float[][] extra;
        private float[][] leftFaceEmbedding;
        private float[][] rightFaceEmbedding;
        private float[][] faceUpEmbedding;
        private float[][] faceDownEmbedding;

        private RectF location;
        /**
         * Boxed so that it can take a color int; every record starts yellow.
         */
        private Integer color;

        /**
         * The distance argument is unboxed into a float field, so passing null throws a
         * NullPointerException. The location is kept by reference, not copied.
         */
        public Recognition(final String riderId, final String riderName, final String faceBase64, final Float distance, final RectF location) {
            this.riderId = riderId;
            this.riderName = riderName;
            this.faceBase64 = faceBase64;
            this.distance = distance;
            this.location = location;
            this.color = Color.YELLOW;
            this.faceCreationTime = "";
            this.recognizedSide = "F";
            // A tracking id of "-1" and a program id of "0" are the placeholders until real values
            // are set.
            this.trackingId = "-1";
            this.programId = "0";
            this.confirmationNo = "";
            this.unknownFaceId = "";
            this.pickUpDateTime = "";
            this.puAddress = "";
            this.puLat = "0";
            this.puLng = "0";
            this.doAddress = "";
            this.doLat = "0";
            this.doLng = "0";
            this.doDateTime = "";
            this.fare = 0.f;
            this.recognitionCount = 0;
            // Payment defaults to "Cash" and fare to zero until the setters change them.
            this.paymentMethod = "Cash";
            this.isOnBoardedTrip = false;
            // Every new record takes the app's current language, so records built after a language
            // change get the new one.
            this.riderLanguage =  MyApplication.getInstance().getUtils().getAppLanguage();
            // A blank 112 by 112 ARGB_8888 bitmap, so callers can read the straight face before a
            // real image is set.
            this.straightFaceBitmap = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888);
        }

        /**
         * Builds a face downloaded from the back office on the defaults above. The label, face id,
         * onboarded count and last face id have no field here and are not kept.
         */
        public Recognition(final String label, final String riderName, final Float distance, final Bitmap straightFaceBitmap,
                           final String faceBase64, final int faceId, final String riderId, final int programId,
                           final String confirmationNo, final int totalOnBoardedCount, final int lastFaceId) {
            // Delegates with a fresh empty RectF, so this record's location is a non-null
            // rectangle of all zeros; distance must still be non-null.
            this(riderId, riderName, faceBase64, distance, new RectF());
            this.straightFaceBitmap = straightFaceBitmap;
            // The int program id is stored as text, so 7 becomes "7".
            this.programId = String.valueOf(programId);
            this.confirmationNo = confirmationNo;
        }

        public String getTrackingId() {
            return this.trackingId;
        }

        public void setTrackingId(String trackingId) {
            this.trackingId = trackingId;
        }

        public String getRiderId() {
            return this.riderId;
        }

        public void setRiderId(String riderId) {
            this.riderId = riderId;
        }

        public String getProgramId() {
            return this.programId;
        }

        public void setProgramId(String programId) {
            this.programId = programId;
        }

        public String getConfirmationNo() {
            return this.confirmationNo;
        }

        public void setConfirmationNo(String confirmationNo) {
            this.confirmationNo = confirmationNo;
        }

        public String getUnknownFaceId() {
            return this.unknownFaceId;
        }

        public void setUnknownFaceId(String unknownFaceId) {
            this.unknownFaceId = unknownFaceId;
        }

        public String getRiderName() {
            return this.riderName;
        }

        public void setRiderName(String riderName) {
            this.riderName = riderName;
        }

        public String getFaceCreationTime() {
            return this.faceCreationTime;
        }

        public void setFaceCreationTime(String faceCreationTime) {
            this.faceCreationTime = faceCreationTime;
        }

        public String getFaceBase64() {
            return this.faceBase64;
        }

        public void setFaceBase64(String faceBase64) {
            this.faceBase64 = faceBase64;
        }

        public String getUnknownFaceBase64() {
            return this.unknownFaceBase64;
        }

        public void setUnknownFaceBase64(String unknownFaceBase64) {
            this.unknownFaceBase64 = unknownFaceBase64;
        }

        public void setExtra(float[][] extra) {
            this.extra = extra;
        }

        public float[][] getExtra() {
            return this.extra;
        }

        /**
         * Accepts null, which leaves getColor returning null in place of the yellow default.
         */
        public void setColor(Integer color) {
            this.color = color;
        }

        /**
         * Boxes the float field on each call.
         */
        public Float getDistance() {
            return this.distance;
        }

        /**
         * A Float argument picks this overload and a float argument picks the one further down;
         * both set the same field, and a null Float throws on unboxing.
         */
        public void setDistance(Float distance) {
            this.distance = distance;
        }

        public String getPickUpDateTime() {
            return this.pickUpDateTime;
        }

        public void setPickUpDateTime(String pickUpDateTime) {
            this.pickUpDateTime = pickUpDateTime;
        }

        public RectF getLocation() {
            return this.location;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        public Integer getColor() {
            return this.color;
        }

        public boolean isOnBoardedTrip() { return this.isOnBoardedTrip; }

        public void setOnBoardedTrip(boolean onBoardedTrip) { isOnBoardedTrip = onBoardedTrip; }

        /**
         * Replaces the blank default bitmap; passing null removes the never-null guarantee for
         * getStraightFaceBitmap.
         */
        public void setStraightFaceBitmap(Bitmap image) { this.straightFaceBitmap = image; }

        public Bitmap getStraightFaceBitmap() { return this.straightFaceBitmap; }

        public Bitmap getFaceLeftImage() {
            return faceLeftImage;
        }

        public void setFaceLeftImage(Bitmap faceLeftImage) {
            this.faceLeftImage = faceLeftImage;
        }

        public Bitmap getFaceRightImage() {
            return faceRightImage;
        }

        public void setFaceRightImage(Bitmap faceRightImage) {
            this.faceRightImage = faceRightImage;
        }

        public Bitmap getFaceUpImage() {
            return faceUpImage;
        }

        public void setFaceUpImage(Bitmap faceUpImage) {
            this.faceUpImage = faceUpImage;
        }

        public Bitmap getFaceDownImage() {
            return faceDownImage;
        }

        public void setFaceDownImage(Bitmap faceDownImage) {
            this.faceDownImage = faceDownImage;
        }

        public float[][] getLeftFaceEmbedding() {
            return leftFaceEmbedding;
        }

        public void setLeftFaceEmbedding(float[][] leftFaceEmbedding) {
            this.leftFaceEmbedding = leftFaceEmbedding;
        }

        public float[][] getRightFaceEmbedding() {
            return rightFaceEmbedding;
        }

        public void setRightFaceEmbedding(float[][] rightFaceEmbedding) {
            this.rightFaceEmbedding = rightFaceEmbedding;
        }

        public float[][] getFaceUpEmbedding() {
            return faceUpEmbedding;
        }

        public void setFaceUpEmbedding(float[][] faceUpEmbedding) {
            this.faceUpEmbedding = faceUpEmbedding;
        }

        public float[][] getFaceDownEmbedding() {
            return faceDownEmbedding;
        }

        public void setFaceDownEmbedding(float[][] faceDownEmbedding) {
            this.faceDownEmbedding = faceDownEmbedding;
        }

        public String getRiderLanguage() {
            return riderLanguage;
        }

        public void setRiderLanguage(String riderLanguage) {
            this.riderLanguage = riderLanguage;
        }

        public String getRecognizedSide() {
            return recognizedSide;
        }

        public void setRecognizedSide(String recognizedSide) {
            this.recognizedSide = recognizedSide;
        }

        public String getPuAddress() {
            return puAddress;
        }

        public void setPuAddress(String puAddress) {
            this.puAddress = puAddress;
        }

        public String getPuLat() {
            return puLat;
        }

        public void setPuLat(String puLat) {
            this.puLat = puLat;
        }

        public String getPuLng() {
            return puLng;
        }

        public void setPuLng(String puLng) {
            this.puLng = puLng;
        }

        public String getDoAddress() {
            return doAddress;
        }

        public void setDoAddress(String doAddress) {
            this.doAddress = doAddress;
        }

        public String getDoLat() {
            return doLat;
        }

        public void setDoLat(String doLat) {
            this.doLat = doLat;
        }

        public String getDoLng() {
            return doLng;
        }

        public void setDoLng(String doLng) {
            this.doLng = doLng;
        }

        public String getDoDateTime() {
            return doDateTime;
        }

        public void setDoDateTime(String doDateTime) {
            this.doDateTime = doDateTime;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public void setPaymentMethod(String paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        public float getFare() {
            return fare;
        }

        public void setFare(float fare) {
            this.fare = fare;
        }

        /**
         * Primitive overload of the Float setter above; both write the same field.
         */
        public void setDistance(float distance) {
            this.distance = distance;
        }

        public int getRecognitionCount() {
            return recognitionCount;
        }

        public void setRecognitionCount(int recognitionCount) {
            this.recognitionCount = recognitionCount;
        }

        @Override
        public String toString() {
            // Builds one line per field that is not null. Empty strings still print, so a fresh
            // record prints "Conf#: " with nothing after it.
            String resultString = "";
            if (this.trackingId != null) {
                resultString += "\nTrackID: " + this.trackingId;
            }

            if (this.riderName != null) {
                resultString += "\nName: " + this.riderName + " ";
            }

            if (this.riderId != null) {
                resultString += "\nRiderID: " + this.riderId;
            }

            if (this.programId != null) {
                resultString += "\nProgID: " + this.programId;
            }

            if (this.confirmationNo != null) {
                resultString += "\nConf#: " + this.confirmationNo;
            }

            if (this.recognizedSide != null) {
                resultString += "\nFaceSide: " + this.recognizedSide;
            }

            // Zero or negative distances are left out. With riderId "R1", name "Ann" and distance
            // 0, the result is "TrackID: -1", "Name: Ann", "RiderID: R1", "ProgID: 0", "Conf#: "
            // and "FaceSide: F", each on its own line.
            if (this.distance > 0) {
                resultString += "\nConfidence:" + this.distance;
            }

            // Trimming drops the newline in front of the first entry and any trailing space when
            // the name line comes last.
            return resultString.trim();
        }

        /**
         * A fuller dump than toString: empty strings are skipped as well as nulls, and Confidence
         * comes before FaceSide here.
         */
        public String riderData() {
            String resultString = "";
            if (this.trackingId != null && !this.trackingId.isEmpty() ) {
                resultString += "\nTrackID: " + this.trackingId;
            }

            if (this.riderName != null && !this.riderName.isEmpty() ) {
                resultString += "\nName: " + this.riderName + " ";
            }

            if (this.riderId != null && !this.riderId.isEmpty() ) {
                resultString += "\nRiderID: " + this.riderId;
            }

            if (this.programId != null && !this.programId.isEmpty() ) {
                resultString += "\nProgID: " + this.programId;
            }

            if (this.confirmationNo != null && !this.confirmationNo.isEmpty() ) {
                resultString += "\nConf#: " + this.confirmationNo;
            }

            if (this.distance > 0) {
                resultString += "\nConfidence:" + this.distance;
            }

            // Only null is checked here, so an empty side value still prints a "FaceSide: " line.
            if (this.recognizedSide != null) {
                resultString += "\nFaceSide: " + this.recognizedSide;
            }

            // The front face is already Base64 text and is added as it is.
            if (this.faceBase64 != null && !this.faceBase64.isEmpty() ) {
                resultString += "\nFront: " + this.faceBase64;
            }

            // Each side bitmap that is set is encoded to Base64 again on every call, so the result
            // grows with image size and the cost repeats.
            if (this.faceLeftImage != null) {
                resultString += "\nLeft: " + MyApplication.getInstance().getUtils().convertBitmapToBase64(this.faceLeftImage);
            }

            if (this.faceRightImage != null) {
                resultString += "\nRight: " + MyApplication.getInstance().getUtils().convertBitmapToBase64(this.faceRightImage);
            }

            if (this.faceUpImage != null) {
                resultString += "\nUp: " + MyApplication.getInstance().getUtils().convertBitmapToBase64(this.faceUpImage);
            }

            if (this.faceDownImage != null) {
                resultString += "\nDown: " + MyApplication.getInstance().getUtils().convertBitmapToBase64(this.faceDownImage);
            }

            // Not trimmed, unlike toString, so any non-empty result starts with a newline.
            return resultString;
        }
    }

    /**
     * Takes the record that describes a face; whether the record is stored or copied is up to the
     * implementation.
     */
    void register(Recognition recognition);

    /**
     * Takes a Recognition as register does; because Recognition has no equals override, any
     * comparison inside the implementation defaults to identity unless it compares fields itself.
     */
    void remove(Recognition recognition);

    /**
     * Takes the tracking id, the image, the face box and the face direction, and returns a
     * single Recognition for that face.
     */
    Recognition recognizeImage(String trackingId, Bitmap bitmap,  RectF boundingBox, FaceDirection faceDirection);

    /**
     * Takes the bitmap and the record it belongs to, and returns a float[][] of the same type as
     * the embedding fields in Recognition.
     */
    float[][] createEmbeddings(Bitmap bitmap, Recognition recognition);
}
