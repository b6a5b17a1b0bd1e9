/*
 * Immutable 2D float point with value equality.
 */
package app.detect;

public final class Vec2 {
   public final float x;
   public final float y;

   public Vec2(float x, float y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Float.compare equality means NaN equals NaN and 0.0 differs from -0.0, which matches the
    * Float.hashCode used below.
    */
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Vec2)) {
         return false;
      } else {
         Vec2 point = (Vec2)other;
         if(Float.compare(this.x, point.x) != 0) {
            return false;
         } else {
            return Float.compare(this.y, point.y) == 0;
         }
      }
   }

   public int hashCode() {
      // The hash is 31·hash(x) + hash(y), so swapping x and y usually changes it.
      return Float.hashCode(this.x) * 31 + Float.hashCode(this.y);
   }

   public String toString() {
      return "StructuralPoint(x=" + this.x + ", y=" + this.y + ")";
   }
}
