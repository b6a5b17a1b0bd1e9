package app.detect;

/** The empty companion object of DetectorModel. */
public final class DetectorModelCompanion {
}
