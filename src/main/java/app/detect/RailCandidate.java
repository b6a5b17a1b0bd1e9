/*
 * Holds one table outline from the rail-edge search. TableDetector.findTable fills visual with the
 * cloth edges and outer with the outer rail edges; band is the mean gap between them over the four
 * sides, and score is the weakest side's mean edge z-score.
 */
package app.detect;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * Pair of rectangles with a band and a score. Equality and hash cover all four fields, and both
 * rectangles must be non-null for hashCode.
 */
public final class RailCandidate {
   public final float band;
   public final Rect outer;
   public final float score;
   public final Rect visual;

   public RailCandidate(Rect visual, Rect outer, float band, float score) {
      this.visual = visual;
      this.outer = outer;
      this.band = band;
      this.score = score;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof RailCandidate)) {
         return false;
      } else {
         RailCandidate candidate = (RailCandidate)other;
         // The rectangles are compared through Intrinsics.areEqual, which handles nulls and
         // otherwise uses Rect's own equals.
         if(!Intrinsics.areEqual(this.visual, candidate.visual)) {
            return false;
         } else if(!Intrinsics.areEqual(this.outer, candidate.outer)) {
            return false;
         } else if(Float.compare(this.band, candidate.band) != 0) {
            return false;
         } else {
            return Float.compare(this.score, candidate.score) == 0;
         }
      }
   }

   public int hashCode() {
      // The hash takes visual times 31, adds outer and multiplies by 31, folds in band through
      // CommonUtils.hashFloat, and adds score's Float.hashCode. It covers the same four fields
      // that equals compares.
      return Float.hashCode(this.score) + CommonUtils.hashFloat(this.band, (this.outer.hashCode() + this.visual.hashCode() * 31) * 31, 31);
   }

   public String toString() {
      return "Candidate(visual=" + this.visual + ", outer=" + this.outer + ", band=" + this.band + ", score=" + this.score + ")";
   }
}
