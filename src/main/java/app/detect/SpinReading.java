/*
 * Immutable result of CueDetector.detect: side and follow, each kept within [-1, 1] by detect, and
 * a confidence within [0, 1]. It is compared and hashed over all three fields.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class SpinReading {
   public final float confidence;
   public final float follow;
   public final float side;

   /**
    * The arguments come in the order side, follow, confidence, which is the same order detect
    * passes them.
    */
   public SpinReading(float side, float follow, float confidence) {
      this.side = side;
      this.follow = follow;
      this.confidence = confidence;
   }

   /**
    * Float.compare makes NaN equal to NaN and keeps 0.0 and -0.0 apart, which matches
    * Float.hashCode.
    */
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof SpinReading)) {
         return false;
      } else {
         SpinReading reading = (SpinReading)other;
         if(Float.compare(this.side, reading.side) != 0) {
            return false;
         } else if(Float.compare(this.follow, reading.follow) != 0) {
            return false;
         } else {
            return Float.compare(this.confidence, reading.confidence) == 0;
         }
      }
   }

   public int hashCode() {
      return Float.hashCode(this.confidence) + CommonUtils.hashFloat(this.follow, Float.hashCode(this.side) * 31, 31);
   }

   public String toString() {
      return "SpinControlReading(side=" + this.side + ", follow=" + this.follow + ", confidence=" + this.confidence + ")";
   }
}
