/*
 * Lists the detector models, here only YOLO_V4, and exposes one shared companion object.
 */
package app.detect;

public enum DetectorModel {
    YOLO_V4;

    public static final DetectorModelCompanion COMPANION = new DetectorModelCompanion();
}
