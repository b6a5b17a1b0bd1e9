/*
 * Reads a spin setting from a camera frame. detect collects bright, grey pixels in a fixed strip,
 * fits a disc to their row and column extents, and refines that disc with two grid searches scored
 * by symmetricScore. It then finds a reddish marker inside the disc, tightens the marker with
 * ringContrast, and turns the marker's offset from the disc center into side and follow values
 * with a confidence. Both scoring helpers sample along the sine and cosine tables filled once in
 * the static initializer. A frame that fails a size, count, position or confidence check yields
 * null rather than a partial reading.
 */
package app.detect;

import app.galroria.BallUtilsKt;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.FloatRef;

public final class CueDetector {
   /**
    * Unit-circle samples at angles 2πk/n, for n = 32 and n = 24. Index k of cos32/sin32 is k·11.25
    * degrees and index k of cos24/sin24 is k·15 degrees, so entries k and k+16 of the 32-entry
    * tables point in opposite directions.
    */
   public static final float[] cos24;
   public static final float[] cos32;
   public static final float[] sin24;
   public static final float[] sin32;

   static {
      float[] table = new float[32];

      int index;
      for(index = 0; index < 32; ++index) {
         table[index] = (float)Math.cos(index * 6.283185307179586 / 32);
      }

      cos32 = table;
      table = new float[32];

      for(index = 0; index < 32; ++index) {
         table[index] = (float)Math.sin(index * 6.283185307179586 / 32);
      }

      sin32 = table;
      table = new float[24];

      for(index = 0; index < 24; ++index) {
         table[index] = (float)Math.cos(index * 6.283185307179586 / 24);
      }

      cos24 = table;
      table = new float[24];

      for(index = 0; index < 24; ++index) {
         table[index] = (float)Math.sin(index * 6.283185307179586 / 24);
      }

      sin24 = table;
   }

   // Mean difference between an inner ring (35% of the radius) and the ring at the full radius.
   public static final float ringContrast(PixelBuffer pixels, float centerX, float centerY, float radius) {
      // Sums over all 24 directions and divides by 24, giving the mean of inner-minus-outer
      // brightness. It is positive when the points at 0.35·radius are on average brighter than
      // those at the full radius.
      float[] cosines = cos24;
      float sum = 0.0F;
      int index = 0;

      for(int count = cosines.length; index < count; ++index) {
         float cos = cosines[index];
         float sin = sin24[index];
         float innerRadius = 0.35F * radius;
         sum += pixels.averageBrightness(BallUtilsKt.roundToInt(innerRadius * cos + centerX), BallUtilsKt.roundToInt(innerRadius * sin + centerY)) - pixels.averageBrightness(BallUtilsKt.roundToInt(cos * radius + centerX), BallUtilsKt.roundToInt(sin * radius + centerY));
      }

      return sum / cosines.length;
   }

   /**
    * Sorts the caller's list in place and returns its middle value, or the mean of the two middle
    * values for an even size. For example, [3, 1, 2] gives 2 and [4, 1, 3, 2] gives (3 + 2) / 2 =
    * 2.5. An empty list makes get(0) throw; detect only calls this with three or more Floats.
    */
   public static final float median(ArrayList values) {
      if (values.size() > 1) {
         Collections.sort(values);
      }

      int middle = values.size() / 2;
      return values.size() % 2 == 1 ? ((Number)values.get(middle)).floatValue() : (((Number)values.get(middle)).floatValue() + ((Number)values.get(middle - 1)).floatValue()) * 0.5F;
   }

   // Brightness just inside the circle minus brightness just outside it, along one direction.
   public static final float pairDifference(PixelBuffer pixels, float centerX, float centerY, float radius, float halfWidth, int index) {
      // index must lie in 0..31 because it reads cos32/sin32. The samples sit at radius ±
      // halfWidth along that direction, for example at 18.5 and 21.5 for radius 20 and halfWidth
      // 1.5, so a circle whose inside is brighter than its outside scores positive.
      float cos = cos32[index];
      float sin = sin32[index];
      float inner = radius - halfWidth;
      float innerValue = pixels.averageBrightness(BallUtilsKt.roundToInt(inner * cos + centerX), BallUtilsKt.roundToInt(inner * sin + centerY));
      float outer = radius + halfWidth;
      return innerValue - pixels.averageBrightness(BallUtilsKt.roundToInt(cos * outer + centerX), BallUtilsKt.roundToInt(outer * sin + centerY));
   }

   // Edge strength of a circle, penalised when opposite directions disagree.
   public static final float symmetricScore(PixelBuffer pixels, float centerX, float centerY, float radius, float halfWidth) {
      float[] cosines = cos32;
      int half = cosines.length / 2;
      float sum = 0.0F;
      float asymmetry = 0.0F;

      // Pairs direction i with its opposite, i + 16, for i = 0..15. The result is the mean of all
      // 32 differences minus 0.1 times the mean absolute gap between opposite pairs. For example,
      // pair differences 10 and 2 add 12 to the sum and 8 to the asymmetry.
      for(int index = 0; index < half; ++index) {
         float first = pairDifference(pixels, centerX, centerY, radius, halfWidth, index);
         float opposite = pairDifference(pixels, centerX, centerY, radius, halfWidth, index + half);
         sum += first + opposite;
         asymmetry += Math.abs(first - opposite);
      }

      return sum / cosines.length - asymmetry / half * 0.1F;
   }

   // Grid search around the base circle, keeping the best symmetric score found.
   public static final void refineMax(CueDetector detector, PixelBuffer pixels, float halfWidth, FloatRef bestScore, FloatRef bestX, FloatRef bestY, FloatRef bestRadius, float baseX, float baseY, float baseRadius, float positionRange, float radiusRange, float step) {
      // Tries every offset from -positionRange to +positionRange in x and y, and from -radiusRange
      // to +radiusRange in radius, in increments of step. The 1e-4 slack on each bound keeps the
      // end value despite float rounding in the running sum. The FloatRef holders are read and
      // written in place, so the caller must seed bestScore first, and a later call continues from
      // the earlier best.
      float start = -positionRange;

      for(float offsetY = start; offsetY <= positionRange + 1.0E-4F; offsetY += step) {
         for(float offsetX = start; offsetX <= positionRange + 1.0E-4F; offsetX += step) {
            for(float offsetRadius = -radiusRange; offsetRadius <= radiusRange + 1.0E-4F; offsetRadius += step) {
               float radius = baseRadius + offsetRadius;
               // Radii below 7 are raised to 7, so several radius offsets can end up testing the
               // same circle.
               if(radius < 7.0F) {
                  radius = 7.0F;
               }

               float x = baseX + offsetX;
               float y = baseY + offsetY;
               float score = symmetricScore(pixels, x, y, radius, halfWidth);
               // A candidate replaces the best only when it beats it by more than 1e-4, so ties
               // keep the candidate met earlier in loop order.
               if(score > bestScore.element + 1.0E-4F) {
                  bestScore.element = score;
                  bestX.element = x;
                  bestY.element = y;
                  bestRadius.element = radius;
               }
            }
         }
      }
   }

   public final SpinReading detect(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride) {
      Intrinsics.checkNotNullParameter(buffer, "buffer");
      // Frames smaller than 240×120, a rowStride that is not positive, or a pixelStride below 3
      // are rejected before any pixel is read.
      if(width < 240 || height < 120 || rowStride <= 0 || pixelStride < 3) {
         return null;
      }

      PixelBuffer pixels = new PixelBuffer(buffer, width, height, rowStride, pixelStride, 1);
      float widthF = (float)width;
      // The strip spans columns from 92.5% to 99.7% of the width and rows 2..bottom, where bottom
      // is 15.5% of the height. For 1920×1080 that gives columns 1776..1914 and rows 2..167. The
      // clamps keep left below right and bottom at least 3.
      int left = BallUtilsKt.coerceInInt((int)(0.925F * widthF), 0, width - 2);
      int right = BallUtilsKt.coerceInInt((int)(widthF * 0.997F), left + 1, width - 1);
      int bottom = BallUtilsKt.coerceInInt((int)((float)height * 0.155F), 3, height - 1);
      // Rows 2..bottom give bottom - 1 entries. Row y is stored at index y - 2 and column x at
      // index x - left. MAX_VALUE and MIN_VALUE mark a row or column with no bright pixel yet.
      int rowCount = bottom - 1;
      int[] rowMin = new int[rowCount];

      for(int index = 0; index < rowCount; ++index) {
         rowMin[index] = Integer.MAX_VALUE;
      }

      int[] rowMax = new int[rowCount];

      for(int index = 0; index < rowCount; ++index) {
         rowMax[index] = Integer.MIN_VALUE;
      }

      int columnCount = right - left + 1;
      int[] columnMin = new int[columnCount];

      for(int index = 0; index < columnCount; ++index) {
         columnMin[index] = Integer.MAX_VALUE;
      }

      int[] columnMax = new int[columnCount];

      for(int index = 0; index < columnCount; ++index) {
         columnMax[index] = Integer.MIN_VALUE;
      }

      // Bright, low-saturation pixels in the top-right corner outline the control disc.
      int brightCount = 0;

      for(int y = 2; y <= bottom; ++y) {
         for(int x = left; x <= right; ++x) {
            int rgb = pixels.pixelAt(x, y);
            // pixelAt's int is unpacked as red in bits 16-23, green in bits 8-15 and blue in bits
            // 0-7.
            float red = (float)(rgb >>> 16 & 255);
            float green = (float)(rgb >>> 8 & 255);
            float blue = (float)(rgb & 255);
            float spread = Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
            // A pixel counts when its channel mean is at least 118 and its max-minus-min spread is
            // at most 58. For example, (200, 190, 170) has mean 186.7 and spread 30 and counts,
            // while (220, 120, 100) has spread 120 and does not.
            if((red + green + blue) / 3.0F >= 118.0F && spread <= 58.0F) {
               ++brightCount;
               int row = y - 2;
               int column = x - left;
               if(x < rowMin[row]) {
                  rowMin[row] = x;
               }

               if(x > rowMax[row]) {
                  rowMax[row] = x;
               }

               if(y < columnMin[column]) {
                  columnMin[column] = y;
               }

               if(y > columnMax[column]) {
                  columnMax[column] = y;
               }
            }
         }
      }

      // Detection stops when the strip holds fewer than 120 matching pixels. brightWeight later
      // rises from this same floor.
      if(brightCount < 120) {
         return null;
      }

      // Each span runs from the first to the last match in a row or column, so gaps inside a row
      // still count toward its span.
      int maxRowSpan = 0;

      for(int row = 0; row < rowCount; ++row) {
         if(rowMin[row] != Integer.MAX_VALUE && rowMax[row] != Integer.MIN_VALUE) {
            maxRowSpan = Math.max(maxRowSpan, rowMax[row] - rowMin[row] + 1);
         }
      }

      int maxColumnSpan = 0;

      for(int column = 0; column < columnCount; ++column) {
         if(columnMin[column] != Integer.MAX_VALUE && columnMax[column] != Integer.MIN_VALUE) {
            maxColumnSpan = Math.max(maxColumnSpan, columnMax[column] - columnMin[column] + 1);
         }
      }

      SelectorDisc disc;
      // Both widest spans must reach 12 pixels. Only rows and columns whose span is at least 70%
      // of the widest one feed the center, which drops short chords. For example, with maxRowSpan
      // 40 a row needs a span of 28 or more.
      if(maxRowSpan >= 12 && maxColumnSpan >= 12) {
         ArrayList rowCenters = new ArrayList();
         float minRowSpan = (float)maxRowSpan * 0.7F;

         for(int row = 0; row < rowCount; ++row) {
            if(rowMin[row] != Integer.MAX_VALUE && rowMax[row] != Integer.MIN_VALUE && (float)(rowMax[row] - rowMin[row] + 1) >= minRowSpan) {
               rowCenters.add((float)(rowMin[row] + rowMax[row]) * 0.5F);
            }
         }

         ArrayList columnCenters = new ArrayList();
         float minColumnSpan = (float)maxColumnSpan * 0.7F;

         for(int column = 0; column < columnCount; ++column) {
            if(columnMin[column] != Integer.MAX_VALUE && columnMax[column] != Integer.MIN_VALUE && (float)(columnMax[column] - columnMin[column] + 1) >= minColumnSpan) {
               columnCenters.add((float)(columnMin[column] + columnMax[column]) * 0.5F);
            }
         }

         // At least three qualifying rows and three qualifying columns are needed. The x center is
         // the median of the row midpoints and the y center is the median of the column midpoints.
         // The radius is the sum of the two widest spans divided by 4, for example (40 + 36) / 4 =
         // 19, with 7 as the floor.
         if(rowCenters.size() >= 3 && columnCenters.size() >= 3) {
            float centerX = median(rowCenters);
            float centerY = median(columnCenters);
            float discRadius = (float)(maxRowSpan + maxColumnSpan) * 0.25F;
            if(discRadius < 7.0F) {
               discRadius = 7.0F;
            }

            disc = new SelectorDisc(centerX, centerY, discRadius);
         } else {
            disc = null;
         }
      } else {
         disc = null;
      }

      if(disc == null) {
         return null;
      }

      float discRadius = disc.radius;
      // The search sizes scale with the radius. For radius 19: step = max(0.5, 19/24) ≈ 0.79,
      // positionRange = 0.17·19 = 3.23, radiusRange = 19/8 = 2.375 and the ring half width = 19/12
      // ≈ 1.58, each already inside its clamp.
      float step = Math.max(0.5F, discRadius / 24.0F);
      float positionRange = BallUtilsKt.coerceInFloat(0.17F * discRadius, 2.0F, 4.0F);
      float radiusRange = BallUtilsKt.coerceInFloat(discRadius * 0.125F, 1.5F, 3.0F);
      float ringHalfWidth = BallUtilsKt.coerceInFloat(0.083333336F * discRadius, 1.0F, 2.0F);
      FloatRef bestX = new FloatRef();
      float initialX = bestX.element = disc.centerX;
      FloatRef bestY = new FloatRef();
      float initialY = bestY.element = disc.centerY;
      FloatRef bestRadius = new FloatRef();
      bestRadius.element = discRadius;
      FloatRef bestScore = new FloatRef();
      // Seeding bestScore with the unrefined disc means refineMax only moves the disc when some
      // offset scores higher.
      bestScore.element = symmetricScore(pixels, initialX, initialY, discRadius, ringHalfWidth);
      // The first pass covers the full position and radius range. The second pass searches ± step
      // around the first pass's winner in 0.5-pixel increments, so it must read bestX, bestY and
      // bestRadius after the first pass has written them.
      refineMax(this, pixels, ringHalfWidth, bestScore, bestX, bestY, bestRadius, disc.centerX, disc.centerY, disc.radius, positionRange, radiusRange, step);
      refineMax(this, pixels, ringHalfWidth, bestScore, bestX, bestY, bestRadius, bestX.element, bestY.element, bestRadius.element, step, step, 0.5F);
      float score = bestScore.element;
      // A NaN or infinite score leaves the unrefined disc in place.
      if(!Float.isInfinite(score) && !Float.isNaN(score)) {
         disc = new SelectorDisc(bestX.element, bestY.element, bestRadius.element);
      }

      // The center snaps to the nearest half pixel: 1843.3 becomes rint(3686.6) = 3687, then
      // 1843.5.
      float snappedX = (float)Math.rint(disc.centerX * 2.0F) * 0.5F;
      float snappedY = (float)Math.rint(disc.centerY * 2.0F) * 0.5F;
      float radius = disc.radius;
      float marginX = 0.55F * radius;
      // A center closer than 0.55·radius to the strip's left or right edge, or closer than
      // 0.45·radius to its first or last row, is rejected. For example, radius 20 needs x between
      // left + 11 and right - 11.
      if(snappedX < left + marginX || snappedX > right - marginX) {
         return null;
      }

      float marginY = 0.45F * radius;
      if(snappedY < 2 + marginY || snappedY > bottom - marginY) {
         return null;
      }

      // Reddish pixels inside the disc mark the chosen spin point.
      float searchRadius = 0.78F * radius;
      // The marker search covers a circle of 0.78·radius around the snapped center. It walks that
      // circle's bounding box, clamped to the strip, and skips points outside the circle.
      float searchRadiusSquared = searchRadius * searchRadius;
      int minX = BallUtilsKt.coerceInInt((int)(snappedX - searchRadius), left, right);
      int maxX = BallUtilsKt.coerceInInt((int)(snappedX + searchRadius), left, right);
      int minY = BallUtilsKt.coerceInInt((int)(snappedY - searchRadius), 2, bottom);
      int maxY = BallUtilsKt.coerceInInt((int)(searchRadius + snappedY), 2, bottom);
      double sumX = 0.0D;
      double sumY = 0.0D;
      int redCount = 0;

      for(int y = minY; y <= maxY; ++y) {
         for(int x = minX; x <= maxX; ++x) {
            float dx = (float)x - snappedX;
            float dy = (float)y - snappedY;
            if(!(dy * dy + dx * dx > searchRadiusSquared)) {
               int rgb = pixels.pixelAt(x, y);
               float red = (float)(rgb >>> 16 & 255);
               // A pixel counts as red when red is at least 100 and exceeds green by 14 and blue
               // by 10.5. For example, (180, 90, 100) counts, while (120, 110, 100) does not.
               if(red >= 100.0F && red - (float)(rgb >>> 8 & 255) >= 14.0F && red - (float)(rgb & 255) >= 10.5F) {
                  ++redCount;
                  sumX += x;
                  sumY += y;
               }
            }
         }
      }

      // At least seven red pixels are required. Their centroid becomes the first marker estimate.
      if(redCount < 7) {
         return null;
      }

      float markerX = (float)(sumX / redCount);
      float markerY = (float)(sumY / redCount);
      // Ring radii run from max(2, 0.13·radius) to 0.3·radius in steps of 0.5. The disc radius is
      // at least 7, so 0.3·radius ≥ 2.1 and at least one ring is always tested.
      float minRing = Math.max(2.0F, 0.13F * radius);
      float maxRing = 0.3F * radius;
      float bestContrast = Float.NEGATIVE_INFINITY;
      float ringLimit = maxRing + 1.0E-4F;

      for(float ring = minRing; ring <= ringLimit; ring += 0.5F) {
         bestContrast = Math.max(bestContrast, ringContrast(pixels, markerX, markerY, ring));
      }

      MarkerCenter marker;
      // When no ring shows positive contrast at the centroid, the centroid stands. Otherwise a
      // half-pixel grid of ± clamp(radius/8, 1, 3) is searched, with bounds widened by floor and
      // ceil. For example, marker x 50.3 with half 2 gives x from 48 to 52.5.
      if(bestContrast <= 0.0F) {
         marker = new MarkerCenter(markerX, markerY);
      } else {
         float searchHalf = BallUtilsKt.coerceInFloat(radius * 0.125F, 1.0F, 3.0F);
         float startX = (float)Math.floor((markerX - searchHalf) * 2.0F) * 0.5F;
         float endX = (float)Math.ceil((markerX + searchHalf) * 2.0F) * 0.5F;
         float startY = (float)Math.floor((markerY - searchHalf) * 2.0F) * 0.5F;
         float endY = (float)Math.ceil((markerY + searchHalf) * 2.0F) * 0.5F;

         for(float y = startY; y <= endY + 1.0E-4F; y += 0.5F) {
            for(float x = startX; x <= endX + 1.0E-4F; x += 0.5F) {
               for(float ring = minRing; ring <= ringLimit; ring += 0.5F) {
                  float contrast = ringContrast(pixels, x, y, ring);
                  // The marker moves only on a gain of more than 1e-4, so the grid search never
                  // lowers the centroid's best contrast.
                  if(contrast > bestContrast + 1.0E-4F) {
                     markerY = y;
                     markerX = x;
                     bestContrast = contrast;
                  }
               }
            }
         }

         marker = new MarkerCenter(markerX, markerY);
      }

      // The marker's y is taken half a pixel lower in value before offsets are measured.
      float markerBaseY = marker.centerY - 0.5F;
      float reach = radius * 0.62F;
      if(reach < 1.0F) {
         reach = 1.0F;
      }

      float offsetX = marker.centerX - snappedX;
      // side and follow are offsets in units of reach = 0.62·radius, clamped to [-1, 1]. follow is
      // positive when the marker's y is smaller than the center's. For example, radius 20 gives
      // reach 12.4, and a marker 6.2 px right of center gives side 0.5.
      float side = BallUtilsKt.coerceInFloat(offsetX / reach, -1.0F, 1.0F);
      float follow = BallUtilsKt.coerceInFloat((snappedY - markerBaseY) / reach, -1.0F, 1.0F);
      // brightWeight rises linearly from 0 at 120 bright pixels to 1 at 420. redWeight rises from
      // 0 at 7 red pixels to 1 at 39.
      float brightWeight = BallUtilsKt.coerceInFloat((float)(brightCount - 120) / 300.0F, 0.0F, 1.0F);
      float redWeight = BallUtilsKt.coerceInFloat((float)(redCount - 7) / 32.0F, 0.0F, 1.0F);
      float offsetY = markerBaseY - snappedY;
      // distanceWeight stays 1 while the marker lies within reach of the center and falls linearly
      // to 0 at twice reach.
      float distanceWeight = BallUtilsKt.coerceInFloat(1.0F - Math.max(0.0F, (float)Math.sqrt(offsetY * offsetY + offsetX * offsetX) - reach) / reach, 0.0F, 1.0F);
      // The count weights combine as a geometric mean scaled by distanceWeight. For example, 270
      // bright and 23 red pixels give weights 0.5 and 0.5, so confidence 0.5 at close range. In
      // contrast, 130 bright and 39 red pixels give sqrt(0.033) ≈ 0.18, which fails the 0.22
      // floor.
      float confidence = (float)Math.sqrt(Math.max(0.0F, brightWeight * redWeight)) * distanceWeight;
      if(confidence < 0.22F) {
         return null;
      }

      return new SpinReading(side, follow, BallUtilsKt.coerceInFloat(confidence, 0.0F, 1.0F));
   }
}
