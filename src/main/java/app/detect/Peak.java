/*
 * Immutable value for one peak: an integer position with a normalized and a raw strength.
 * PeakRangeFilter reads its position.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class Peak {
   public final float normalized;
   public final int position;
   public final float raw;

   public Peak(int position, float normalized, float raw) {
      this.position = position;
      this.normalized = normalized;
      this.raw = raw;
   }

   /**
    * Fields are compared in the order position, normalized, raw, and the method returns at the
    * first difference. The floats use Float.compare, so NaN equals NaN.
    */
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Peak)) {
         return false;
      } else {
         Peak peak = (Peak)other;
         if(this.position != peak.position) {
            return false;
         } else if(Float.compare(this.normalized, peak.normalized) != 0) {
            return false;
         } else {
            return Float.compare(this.raw, peak.raw) == 0;
         }
      }
   }

   public int hashCode() {
      // The hash chains position, normalized and raw, the same fields equals compares.
      return Float.hashCode(this.raw) + CommonUtils.hashFloat(this.normalized, Integer.hashCode(this.position) * 31, 31);
   }

   public String toString() {
      return "Peak(position=" + this.position + ", normalized=" + this.normalized + ", raw=" + this.raw + ")";
   }
}
