/*
 * Immutable value for a detected table layout: visual, outer rail and physical cushion boundaries
 * as Rects, a list of pocket centers, an estimated ball radius and a confidence. Equality and
 * hashing cover every field.
 */
package app.detect;

import app.benchmark.CommonUtils;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class TableGeometry {
   public final float confidence;
   public final float estimatedBallRadius;
   public final Rect outerRailBoundary;
   public final Rect physicalCushionBoundary;
   public final List pocketCenters;
   public final Rect visualBoundary;

   /**
    * pocketCenters keeps the caller's list, so changes made to it after construction affect equals
    * and hashCode.
    */
   public TableGeometry(Rect visualBoundary, Rect outerRailBoundary, Rect physicalCushionBoundary, List pocketCenters, float estimatedBallRadius, float confidence) {
      this.visualBoundary = visualBoundary;
      this.outerRailBoundary = outerRailBoundary;
      this.physicalCushionBoundary = physicalCushionBoundary;
      this.pocketCenters = pocketCenters;
      this.estimatedBallRadius = estimatedBallRadius;
      this.confidence = confidence;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof TableGeometry)) {
         return false;
      } else {
         TableGeometry geometry = (TableGeometry)other;
         // Reference fields compare via Intrinsics.areEqual, which treats two nulls as equal.
         // hashCode, however, calls each field's hashCode directly, so hashing needs all four
         // reference fields to be non-null.
         if(!Intrinsics.areEqual(this.visualBoundary, geometry.visualBoundary)) {
            return false;
         } else if(!Intrinsics.areEqual(this.outerRailBoundary, geometry.outerRailBoundary)) {
            return false;
         } else if(!Intrinsics.areEqual(this.physicalCushionBoundary, geometry.physicalCushionBoundary)) {
            return false;
         } else if(!Intrinsics.areEqual(this.pocketCenters, geometry.pocketCenters)) {
            return false;
         } else if(Float.compare(this.estimatedBallRadius, geometry.estimatedBallRadius) != 0) {
            return false;
         } else {
            return Float.compare(this.confidence, geometry.confidence) == 0;
         }
      }
   }

   public int hashCode() {
      // The chain runs visual, outer rail, cushion, pockets, ball radius, confidence, in the same
      // order equals checks them. For reference hashes a, b, c and d, the value passed to
      // hashFloat is (((a·31 + b)·31 + c)·31 + d)·31.
      return Float.hashCode(this.confidence) + CommonUtils.hashFloat(this.estimatedBallRadius, (this.pocketCenters.hashCode() + (this.physicalCushionBoundary.hashCode() + (this.outerRailBoundary.hashCode() + this.visualBoundary.hashCode() * 31) * 31) * 31) * 31, 31);
   }

   public String toString() {
      return "StructuralTableGeometry(visualBoundary=" + this.visualBoundary + ", outerRailBoundary=" + this.outerRailBoundary + ", physicalCushionBoundary=" + this.physicalCushionBoundary + ", pocketCenters=" + this.pocketCenters + ", estimatedBallRadius=" + this.estimatedBallRadius + ", confidence=" + this.confidence + ")";
   }
}
