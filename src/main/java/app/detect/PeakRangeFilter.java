/*
 * Kotlin Function1 predicate that keeps a Peak whose scaled distance from origin falls within
 * [min, max].
 */
package app.detect;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PeakRangeFilter implements Function1 {
   public final int max;
   public final int min;
   public final int origin;
   public final int scale;

   public PeakRangeFilter(int origin, int scale, int min, int max) {
      this.origin = origin;
      this.scale = scale;
      this.min = min;
      this.max = max;
   }

   public final Object invoke(Object item) {
      Peak peak = (Peak)item;
      Intrinsics.checkNotNullParameter(peak, "it");
      // The distance is (origin - position)·scale, so peaks past origin give negative values. For
      // example, origin 100, position 90 and scale 2 give 20, which is kept when min ≤ 20 ≤ max. A
      // non-Peak argument fails the cast.
      int offset = (this.origin - peak.position) * this.scale;
      return this.min <= offset && offset <= this.max;
   }
}
