/*
 * Immutable value that pairs a search radius with a list of candidates, compared and hashed by
 * both fields.
 */
package app.detect;

import java.util.List;

public final class CandidateSet {
   public final Object candidates;
   public final float radius;

   public CandidateSet(float radius, List candidates) {
      this.radius = radius;
      this.candidates = candidates;
   }

   /**
    * The radius uses Float.compare, so NaN equals NaN and 0.0 differs from -0.0, which matches
    * Float.hashCode. candidates must be non-null because equals and hashCode call into it
    * directly.
    */
   public boolean equals(Object other) {
      if(this != other) {
         if(other instanceof CandidateSet) {
            CandidateSet set = (CandidateSet)other;
            if(Float.compare(this.radius, set.radius) == 0 && this.candidates.equals(set.candidates)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return Float.hashCode(this.radius) * 31 + this.candidates.hashCode();
   }

   public String toString() {
      return "ActualCuePixelCandidateSet(radius=" + this.radius + ", candidates=" + this.candidates + ")";
   }
}
