/*
 * Immutable float rectangle given by its left, top, right and bottom edges, with field-wise
 * equality and hashing.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class Rect {
   public final float bottom;
   public final float left;
   public final float right;
   public final float top;

   public Rect(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * The height is bottom minus top with no check, so it is positive only when bottom > top and
    * negative for a flipped rect. For example, top 10 and bottom 50 give 40.
    */
   public final float getHeight() {
      return this.bottom - this.top;
   }

   /**
    * Edges are compared in the order left, top, right, bottom with Float.compare, the same order
    * the hash chain folds them. NaN edges therefore compare equal.
    */
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Rect)) {
         return false;
      } else {
         Rect rect = (Rect)other;
         if(Float.compare(this.left, rect.left) != 0) {
            return false;
         } else if(Float.compare(this.top, rect.top) != 0) {
            return false;
         } else if(Float.compare(this.right, rect.right) != 0) {
            return false;
         } else {
            return Float.compare(this.bottom, rect.bottom) == 0;
         }
      }
   }

   public int hashCode() {
      return Float.hashCode(this.bottom) + CommonUtils.hashFloat(this.right, CommonUtils.hashFloat(this.top, Float.hashCode(this.left) * 31, 31), 31);
   }

   public String toString() {
      return "StructuralRect(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
   }
}
