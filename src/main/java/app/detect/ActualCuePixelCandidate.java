/*
 * Holds one circle (center, radius) together with two confidence scores, and gives it
 * field-by-field equals, a matching hashCode and a readable toString.
 */
package app.detect;

import android.graphics.PointF;
import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * Circle with two confidences. Equality compares center with PointF.equals and the floats with
 * Float.compare. hashCode needs a non-null center, and since PointF is mutable, moving it changes
 * the hash.
 */
public final class ActualCuePixelCandidate {
   public final PointF center;
   public final float confidence;
   public final float guideConfidence;
   public final float radius;

   public ActualCuePixelCandidate(PointF center, float radius, float confidence, float guideConfidence) {
      this.center = center;
      this.radius = radius;
      this.confidence = confidence;
      this.guideConfidence = guideConfidence;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof ActualCuePixelCandidate)) {
         return false;
      } else {
         ActualCuePixelCandidate candidate = (ActualCuePixelCandidate)other;
         // Intrinsics.areEqual compares without calling equals on a null center, so two null
         // centers count as equal here.
         if(!Intrinsics.areEqual(this.center, candidate.center)) {
            return false;
         } else if(Float.compare(this.radius, candidate.radius) != 0) {
            return false;
         } else if(Float.compare(this.confidence, candidate.confidence) != 0) {
            return false;
         } else {
            return Float.compare(this.guideConfidence, candidate.guideConfidence) == 0;
         }
      }
   }

   public int hashCode() {
      // The hash starts from the center's hash times 31, folds in radius and then confidence
      // through CommonUtils.hashFloat, and adds guideConfidence's Float.hashCode last. It covers
      // exactly the fields that equals compares.
      return Float.hashCode(this.guideConfidence) + CommonUtils.hashFloat(this.confidence, CommonUtils.hashFloat(this.radius, this.center.hashCode() * 31, 31), 31);
   }

   public String toString() {
      return "ActualCuePixelCandidate(center=" + this.center + ", radius=" + this.radius + ", confidence=" + this.confidence + ", guideConfidence=" + this.guideConfidence + ")";
   }
}
