package app.detect;

public final class TrigTables {
    // Cosine and sine of i * 9 degrees, i = 0..39.
    public static final float[] cos;
    public static final float[] sin;

    static {
        int arraySize = 40;

        // Cosines at 9-degree intervals; step size in radians: 2*PI / 40
        cos = new float[arraySize];
        for (int i = 0; i < arraySize; i++) {
            // Index i is i * 9 degrees, so i = 10 is 90 degrees. The cosine stored there is a tiny
            // nonzero float, not 0.
            cos[i] = (float) Math.cos(i * 0.15707963267948966);
        }

        // Sines at 9-degree intervals; step size in radians: 2*PI / 40
        sin = new float[arraySize];
        for (int i = 0; i < arraySize; i++) {
            sin[i] = (float) Math.sin(i * 0.15707963267948966);
        }
    }
}
