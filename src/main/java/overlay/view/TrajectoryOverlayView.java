/*
 * Draws a billiards trajectory overlay on screen, using paints built once in the constructor and
 * scaled by display density. Callers push state in two layers. setScene stores copies of the table
 * outline, the highlighted region, the cue ball, and the detected balls and pockets. setShot
 * stores copies of the predicted cue path, object-ball paths, aim line, and ghost, hit and snap
 * points, which clear drops again. Each setter invalidates, and onDraw renders from those copies
 * in either live mode or a manual aiming mode. Size changes are forwarded to the hosting service.
 */
package overlay.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import app.galroria.BallUtilsKt;
import app.detect.DetectedBall;
import app.detect.DetectedPocket;
import app.detect.PointKind;
import billiards.physics.CushionSide;
import billiards.physics.PathSegmentType;
import capture.VisionCapturePipeline;
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;
import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * State lives in public fields that onDraw reads directly. The draw helpers mutate shared Paint
 * objects (the path colour and the ring stroke widths), so those paints keep whatever the last
 * draw left on them.
 */
public final class TrajectoryOverlayView extends View {
   public final OverlayServiceRef host;
   /**
    * Captured once. Every stroke width, text size, dash length and pixel minimum below is
    * multiplied by it, so at density 3 a 2.0 stroke is 6 pixels wide.
    */
   public final float density;
   public final Paint labelPaint;
   public final Paint backgroundPaint;
   public final Paint aimPaint;
   public final Paint pointerPaint;
   public final Paint cushionPaint;
   public final Paint highlightPaint;
   public final Paint targetPaint;
   public final Paint ballRingPaint;
   public final Paint pocketPaint;
   public final Paint ballHighlightPaint;
   public final Paint segmentPaint;
   public final Paint pathPaint;
   public final Paint pathShadowPaint;
   public final Paint cornerPaint;
   public final Paint arrowPaint;
   public final Paint ghostArrowPaint;
   public final Paint ghostPointPaint;
   /**
    * These are the start and current points of the aiming ray. They are mutable and are only read
    * by the non-live branch of onDraw while aiming is true.
    */
   public final PointF origin;
   public final PointF touchPoint;
   public boolean aiming;
   /**
    * Selects which of the two drawing branches onDraw takes.
    */
   public boolean liveMode;
   public boolean diagnosticsVisible;
   public String runtimeDiagnostics;
   /**
    * Each scene list starts as the shared empty sentinel and is replaced with a fresh copy by
    * setScene.
    */
   public List balls;
   public List pockets;
   public List segments;
   /**
    * dashedRect and highlightRect are copied in setScene, while targetRect is reset to null there.
    * drawPockets draws each of them only when it is non-null.
    */
   public RectF dashedRect;
   public RectF highlightRect;
   public RectF targetRect;
   /**
    * Fallback radius for balls, paths and markers whose own radius is 1 or less. It is also the
    * base for the cushion-marker and snap-marker sizes.
    */
   public float ballRadius;
   public PointF ballCenter;
   public CuePathRenderSegment aimLine;
   public List paths;
   public PointF aimOrigin;
   public PointF hitPoint;
   public PointF ghostPoint;
   /**
    * ghostScale and ghostLength gate and size the ghost arrows in onDraw. Both return to 0 on
    * clear.
    */
   public float ghostScale;
   public float ghostLength;
   public PointF snapPoint;
   /**
    * A shared empty list used as the nothing-set value for every list field, so emptiness checks
    * work without null tests.
    */
   public final List sentinel = Collections.emptyList();

   public TrajectoryOverlayView(OverlayService service, OverlayServiceRef host, ServiceEventCallback callback) {
      super(service);
      this.host = host;
      Resources resources = this.getResources();
      float density = resources.getDisplayMetrics().density;
      this.density = density;
      this.origin = new PointF();
      this.touchPoint = new PointF();
      // Live mode is the starting mode, so a new view draws the shot branch until a setScene call
      // passes false.
      this.liveMode = true;
      this.runtimeDiagnostics = "";
      List empty = this.sentinel;
      this.balls = empty;
      this.pockets = empty;
      this.segments = empty;
      this.paths = empty;
      // Label text has a black shadow so the diagnostics stay readable over any background.
      // drawDiagnostics uses this paint both to measure and to draw.
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.WHITE);
      paint.setTextSize(12.5F * density);
      paint.setStyle(Style.FILL);
      paint.setShadowLayer(3.0F * density, 0.0F, 0.0F, Color.BLACK);
      this.labelPaint = paint;
      // Translucent black fill (alpha 190 of 255) drawn behind the diagnostics text.
      Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      overlayPaint.setColor(Color.argb(190, 0, 0, 0));
      overlayPaint.setStyle(Style.FILL);
      this.backgroundPaint = overlayPaint;
      Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint1.setColor(Color.argb(190, 55, 230, 210));
      paint1.setStrokeWidth(1.4F * density);
      paint1.setStyle(android.graphics.Paint.Style.STROKE);
      this.aimPaint = paint1;
      Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint2.setColor(Color.argb(210, 255, 255, 255));
      paint2.setStyle(Style.FILL);
      this.pointerPaint = paint2;
      Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint3.setColor(Color.argb(165, 35, 230, 145));
      paint3.setStrokeWidth(1.5F * density);
      paint3.setStyle(android.graphics.Paint.Style.STROKE);
      // Dash pattern of 9 dp on and 7 dp off for the table outline.
      paint3.setPathEffect(new DashPathEffect(new float[]{9.0F * density, 7.0F * density}, 0.0F));
      this.cushionPaint = paint3;
      Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint4.setColor(Color.argb(135, 175, 150, 255));
      paint4.setStrokeWidth(1.2F * density);
      paint4.setStyle(android.graphics.Paint.Style.STROKE);
      // The shorter 3 dp dashes keep the highlight region visually distinct from the table
      // outline.
      paint4.setPathEffect(new DashPathEffect(new float[]{3.0F * density, 7.0F * density}, 0.0F));
      this.highlightPaint = paint4;
      Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint5.setColor(Color.argb(195, 255, 168, 55));
      paint5.setStrokeWidth(1.5F * density);
      paint5.setStyle(android.graphics.Paint.Style.STROKE);
      this.targetPaint = paint5;
      // drawRing replaces the stroke width of this paint and of ballHighlightPaint each time it
      // draws a ring, so the widths set here only hold until then.
      Paint paint6 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint6.setColor(Color.argb(225, 85, 220, 255));
      paint6.setStrokeWidth(1.5F * density);
      paint6.setStyle(android.graphics.Paint.Style.STROKE);
      this.ballRingPaint = paint6;
      Paint paint7 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint7.setColor(Color.argb(190, 215, 125, 255));
      paint7.setStrokeWidth(1.7F * density);
      paint7.setStyle(android.graphics.Paint.Style.STROKE);
      this.pocketPaint = paint7;
      Paint paint8 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint8.setColor(Color.argb(230, 25, 196, 106));
      paint8.setStrokeWidth(1.8F * density);
      paint8.setStyle(android.graphics.Paint.Style.STROKE);
      this.ballHighlightPaint = paint8;
      Paint paint9 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint9.setColor(Color.argb(235, 255, 255, 255));
      paint9.setStrokeWidth(2.0F * density);
      paint9.setStyle(android.graphics.Paint.Style.STROKE);
      this.segmentPaint = paint9;
      // Base paint for object-ball paths. onDraw replaces its colour for each path, and the round
      // caps and joins let consecutive segments meet without gaps.
      Paint paint10 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint10.setColor(Color.argb(235, 25, 184, 176));
      paint10.setStrokeWidth(2.15F * density);
      paint10.setStyle(android.graphics.Paint.Style.STROKE);
      paint10.setStrokeCap(Cap.ROUND);
      paint10.setStrokeJoin(Join.ROUND);
      this.pathPaint = paint10;
      // A wider (3.25 versus 2.15 dp) light stroke drawn under dark path colours, so it shows as a
      // pale outline around them.
      Paint paint11 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint11.setColor(Color.argb(175, 245, 245, 245));
      paint11.setStrokeWidth(3.25F * density);
      paint11.setStyle(android.graphics.Paint.Style.STROKE);
      paint11.setStrokeCap(Cap.ROUND);
      paint11.setStrokeJoin(Join.ROUND);
      this.pathShadowPaint = paint11;
      Paint paint12 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint12.setColor(Color.argb(240, 255, 184, 70));
      paint12.setStrokeWidth(2.0F * density);
      paint12.setStyle(android.graphics.Paint.Style.STROKE);
      this.cornerPaint = paint12;
      Paint paint13 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint13.setColor(Color.argb(235, 35, 220, 205));
      paint13.setStrokeWidth(2.0F * density);
      paint13.setStyle(android.graphics.Paint.Style.STROKE);
      this.arrowPaint = paint13;
      Paint paint14 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint14.setColor(Color.argb(225, 255, 92, 120));
      paint14.setStrokeWidth(1.8F * density);
      paint14.setStyle(android.graphics.Paint.Style.STROKE);
      this.ghostArrowPaint = paint14;
      Paint paint15 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint15.setColor(Color.argb(240, 255, 255, 255));
      paint15.setStrokeWidth(2.0F * density);
      paint15.setStyle(android.graphics.Paint.Style.STROKE);
      this.ghostPointPaint = paint15;
   }

   /**
    * Drops all shot data but keeps the scene (balls, pockets, rectangles, cue ball). It returns
    * early when nothing is set, so repeated calls trigger no redraw.
    */
   public final void clear() {
      if (this.segments.isEmpty()
         && this.aimLine == null
         && this.paths.isEmpty()
         && this.aimOrigin == null
         && this.hitPoint == null
         && this.ghostPoint == null
         && this.snapPoint == null) {
         return;
      }

      List empty = this.sentinel;
      this.segments = empty;
      this.aimLine = null;
      this.paths = empty;
      this.aimOrigin = null;
      this.hitPoint = null;
      this.ghostPoint = null;
      this.ghostScale = 0.0F;
      this.ghostLength = 0.0F;
      this.snapPoint = null;
      this.notifyChanged();
      this.invalidate();
   }

   public final void notifyChanged() {
      // Only touches the sentinel list; nothing else happens here.
      this.sentinel.getClass();
   }

   /**
    * Replaces the scene with new copies of every point, rectangle, ball and pocket, so later
    * changes to the caller's objects do not reach the drawn image. Null rectangles or a null ball
    * centre are stored as null. Both lists must be non-null because size() is called on them.
    * targetRect is reset on every call.
    */
   public final void setScene(
      RectF outsideBounds,
      PointF ballCenter,
      boolean liveMode,
      List balls,
      List detectedPockets,
      float ballRadius,
      RectF highlightBounds
   ) {
      this.dashedRect = outsideBounds != null ? new RectF(outsideBounds) : null;
      this.highlightRect = highlightBounds != null ? new RectF(highlightBounds) : null;
      this.targetRect = null;
      this.ballCenter = ballCenter != null ? new PointF(ballCenter.x, ballCenter.y) : null;
      this.liveMode = liveMode;

      // Each list is pre-sized. Each ball copy keeps its centre, confidences, radius and
      // trajectory colour, while the last two constructor arguments are fixed values rather than
      // taken from the source ball.
      ArrayList ballCopies = new ArrayList<>(balls.size());
      for (DetectedBall ball : (List<DetectedBall>) balls) {
         PointF center = ball.center;
         ballCopies.add(new DetectedBall(
            new PointF(center.x, center.y),
            ball.confidence,
            ball.radius,
            ball.circleConfidence,
            ball.trajectoryColor,
            0.0F,
            224
         ));
      }

      this.balls = ballCopies;

      ArrayList pocketCopies = new ArrayList<>(detectedPockets.size());
      for (DetectedPocket pocket : (List<DetectedPocket>) detectedPockets) {
         PointF center = pocket.center;
         pocketCopies.add(new DetectedPocket(new PointF(center.x, center.y), pocket.kind, pocket.radius));
      }

      this.pockets = pocketCopies;
      this.ballRadius = ballRadius;
      this.invalidate();
   }

   /**
    * Replaces all shot data with copies and then redraws. segments and paths must be non-null,
    * while aimLine and the points may be null, which onDraw treats as absent. Each copied segment
    * gets an empty list as its last constructor argument instead of the source segment's list.
    */
   public final void setShot(
      ArrayList segments,
      PointF aimOrigin,
      PointF hitPoint,
      PointF ghostPoint,
      float ghostScale,
      float ghostLength,
      PointF snapPoint,
      List paths,
      CuePathRenderSegment aimLine
   ) {
      ArrayList segmentCopies = new ArrayList<>(segments.size());
      Iterator segmentIterator = segments.iterator();

      while (segmentIterator.hasNext()) {
         CuePathRenderSegment segment = (CuePathRenderSegment) segmentIterator.next();
         segmentCopies.add(new CuePathRenderSegment(
            new PointF(segment.start.x, segment.start.y),
            new PointF(segment.end.x, segment.end.y),
            segment.event,
            segment.cushionSide,
            Collections.emptyList()
         ));
      }

      this.segments = segmentCopies;
      ArrayList pathCopies = new ArrayList<>(paths.size());
      Iterator pathIterator = paths.iterator();

      while (pathIterator.hasNext()) {
         // Each object-ball path is rebuilt with its own segment copies and a copied pocket point.
         // It keeps the same index, colour and radius.
         ObjectBallPathRender path = (ObjectBallPathRender) pathIterator.next();
         int ballIndex = path.ballIndex;
         ArrayList pathSegments = new ArrayList<>(path.segments.size());
         Iterator pathSegmentIterator = path.segments.iterator();

         while (pathSegmentIterator.hasNext()) {
            CuePathRenderSegment segment = (CuePathRenderSegment) pathSegmentIterator.next();
            pathSegments.add(new CuePathRenderSegment(
               new PointF(segment.start.x, segment.start.y),
               new PointF(segment.end.x, segment.end.y),
               segment.event,
               segment.cushionSide,
               Collections.emptyList()
            ));
         }

         PointF pocket = path.pocket;
         PointF pocketCopy;
         if (pocket != null) {
            pocketCopy = new PointF(pocket.x, pocket.y);
         } else {
            pocketCopy = null;
         }

         pathCopies.add(new ObjectBallPathRender(ballIndex, path.color, pathSegments, path.radius, pocketCopy));
      }

      this.paths = pathCopies;
      CuePathRenderSegment aimLineCopy;
      if (aimLine != null) {
         aimLineCopy = new CuePathRenderSegment(
            new PointF(aimLine.start.x, aimLine.start.y),
            new PointF(aimLine.end.x, aimLine.end.y),
            aimLine.event,
            aimLine.cushionSide,
            Collections.emptyList()
         );
      } else {
         aimLineCopy = null;
      }

      this.aimLine = aimLineCopy;
      this.aimOrigin = aimOrigin != null ? new PointF(aimOrigin.x, aimOrigin.y) : null;
      this.hitPoint = hitPoint != null ? new PointF(hitPoint.x, hitPoint.y) : null;
      this.ghostPoint = ghostPoint != null ? new PointF(ghostPoint.x, ghostPoint.y) : null;
      this.ghostScale = ghostScale;
      this.ghostLength = ghostLength;
      this.snapPoint = snapPoint != null ? new PointF(snapPoint.x, snapPoint.y) : null;
      this.notifyChanged();
      this.invalidate();
   }

   /**
    * Redraws only when the text actually changes.
    */
   public final void setRuntimeDiagnostics(String text) {
      if (Objects.equals(this.runtimeDiagnostics, text)) {
         return;
      }

      this.runtimeDiagnostics = text;
      this.invalidate();
   }

   /**
    * Controls whether live mode also draws the table rectangles and pockets. Nothing is redrawn if
    * the value is unchanged.
    */
   public final void setDiagnosticsVisible(boolean visible) {
      if (this.diagnosticsVisible == visible) {
         return;
      }

      this.diagnosticsVisible = visible;
      this.invalidate();
   }

   /**
    * Forwards positive sizes to the hosting service. The service stores the new surface size,
    * re-places both drag handles, updates its layout, refreshes and syncs, and resizes the capture
    * session when one exists. A zero width or height is ignored.
    */
   @Override
   public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      if (width > 0 && height > 0) {
         // Pass the new overlay size on to the service
         OverlayService service = this.host.service;
         if (width > 0 && height > 0) {
            service.surfaceWidth = width;
            service.surfaceHeight = height;
            service.updateHandlePosition(DragPhase.START);
            service.updateHandlePosition(DragPhase.AIM);
            service.updateLayout();
            service.refreshOverlay();
            service.syncOverlayState();
            VisionCapturePipeline capturePipeline = service.visionSession;
            if (capturePipeline != null) {
               service.resizeCapture(capturePipeline, width, height);
            }
         }

         this.notifyChanged();
      }
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      boolean live = this.liveMode;
      // Stays 0 unless a finite edge distance is found below, so in that case the aim line has
      // zero length.
      float rayLength = 0.0F;
      if (live) {
         if (!this.segments.isEmpty()
            || this.aimLine != null
            || !this.paths.isEmpty()
            || this.hitPoint != null
            || this.snapPoint != null) {
            Iterator pathIterator = this.paths.iterator();

            while (pathIterator.hasNext()) {
               ObjectBallPathRender path = (ObjectBallPathRender) pathIterator.next();
               Float ownRadius;
               // A path's own radius wins when it is above 1; otherwise the scene's ballRadius is
               // used. The pocket circle radius is then clamped to at least 1, so path.radius 0
               // with ballRadius 0 draws a circle of radius 1.
               if (path.radius > 1.0F) {
                  ownRadius = path.radius;
               } else {
                  ownRadius = null;
               }

               float radius;
               if (ownRadius != null) {
                  radius = ownRadius;
               } else {
                  radius = this.ballRadius;
               }

               float pocketRadius = 1.0F;
               if (!(radius < 1.0F)) {
                  pocketRadius = radius;
               }

               // A colour of 0 (fully transparent black) counts as unset and gets the default
               // teal. The alpha is then forced to 232 whatever the input was.
               int color = path.color;
               if (color == 0) {
                  color = Color.rgb(25, 184, 176);
               }

               int red = Color.red(color);
               int green = Color.green(color);
               int blue = Color.blue(color);
               Paint linePaint = this.pathPaint;
               linePaint.setColor(Color.argb(232, red, green, blue));
               // Dark path colours get a light outline underneath so they stay visible
               boolean dark = blue * 0.0722F + (green * 0.7152F + red * 0.2126F) < 82.0F;
               Iterator pathSegmentIterator = path.segments.iterator();

               while (pathSegmentIterator.hasNext()) {
                  CuePathRenderSegment segment = (CuePathRenderSegment) pathSegmentIterator.next();
                  // The shadow is drawn first so the coloured stroke lands on top of it.
                  if (dark) {
                     canvas.drawLine(segment.start.x, segment.start.y, segment.end.x, segment.end.y, this.pathShadowPaint);
                  }

                  canvas.drawLine(segment.start.x, segment.start.y, segment.end.x, segment.end.y, linePaint);
               }

               PointF pocket = path.pocket;
               if (pocket != null) {
                  if (dark) {
                     canvas.drawCircle(pocket.x, pocket.y, pocketRadius, this.pathShadowPaint);
                  }

                  canvas.drawCircle(pocket.x, pocket.y, pocketRadius, linePaint);
               }
            }

            CuePathRenderSegment aimLine = this.aimLine;
            if (aimLine != null) {
               // Only the aim line's end point gets a cushion marker; the aim line itself is not
               // stroked here.
               this.drawCushionMarker(canvas, aimLine.end, aimLine.cushionSide);
            }

            Iterator segmentIterator = this.segments.iterator();

            while (segmentIterator.hasNext()) {
               CuePathRenderSegment segment = (CuePathRenderSegment) segmentIterator.next();
               List points = segment.trajectoryPoints;
               // A segment with two or more trajectory points is drawn as a polyline through them;
               // otherwise the straight start-to-end line is used.
               if (points.size() >= 2) {
                  int count = points.size();

                  for (int index = 1; index < count; index++) {
                     PointF from = (PointF) points.get(index - 1);
                     PointF to = (PointF) points.get(index);
                     canvas.drawLine(from.x, from.y, to.x, to.y, this.segmentPaint);
                  }
               } else {
                  canvas.drawLine(segment.start.x, segment.start.y, segment.end.x, segment.end.y, this.segmentPaint);
               }

               // A cushion hit gets a two-bar marker at the segment end, oriented by the cushion
               // side.
               if (segment.event == PathSegmentType.CUSHION) {
                  this.drawCushionMarker(canvas, segment.end, segment.cushionSide);
               }
            }

            PointF hitPoint = this.hitPoint;
            if (hitPoint != null) {
               PointF aimOrigin = this.aimOrigin;
               if (aimOrigin != null) {
                  PointF ghostPoint = this.ghostPoint;
                  // Ghost arrows need a hit point, an aim origin, a ghost point, a positive
                  // ghostLength and a ghostScale above 1. The aim origin must also be more than 1
                  // pixel from the hit point so the direction can be normalised.
                  if (ghostPoint != null && !(this.ghostLength <= 0.0F)) {
                     float ghostScale = this.ghostScale;
                     if (!(ghostScale <= 1.0F)) {
                        float dx = aimOrigin.x - hitPoint.x;
                        float dy = aimOrigin.y - hitPoint.y;
                        float length = (float) Math.hypot(dx, dy);
                        if (length > 1.0F) {
                           // dir is the unit vector from the hit point toward the aim origin, and
                           // (normalX, dirX) is that vector turned by 90 degrees. With ghostScale
                           // 20, the three ticks sit 29 pixels from the hit point and are each
                           // 11.2 pixels long. One tick sits behind the hit point along -dir and
                           // is drawn across the line; the other two sit on either side and are
                           // drawn along it.
                           float dirY = dy / length;
                           float dirX = dx / length;
                           float normalX = -dirY;
                           float offset = ghostScale * 1.45F;
                           float halfTick = ghostScale * 0.28F;
                           float scaledDirX = dirX * offset;
                           drawArrowHead(canvas, halfTick, this, hitPoint.x - scaledDirX, hitPoint.y - dirY * offset, normalX, dirX);
                           float scaledNormalX = offset * normalX;
                           drawArrowHead(canvas, halfTick, this, hitPoint.x + scaledNormalX, hitPoint.y + scaledDirX, dirX, dirY);
                           drawArrowHead(canvas, halfTick, this, hitPoint.x - scaledNormalX, hitPoint.y - scaledDirX, dirX, dirY);
                           // The cross bar at the ghost point runs perpendicular to the aim
                           // direction, with a half-width of at least 2.5 dp. At density 2 and
                           // ghostScale 20 the half-width is max(5, 4) = 5, giving a 10-pixel bar.
                           float halfWidth = Math.max(2.5F * this.density, ghostScale * 0.2F);
                           float crossX = normalX * halfWidth;
                           float crossY = dirX * halfWidth;
                           canvas.drawLine(
                              ghostPoint.x - crossX,
                              ghostPoint.y - crossY,
                              ghostPoint.x + crossX,
                              ghostPoint.y + crossY,
                              this.ghostArrowPaint
                           );
                        }
                     }
                  }
               }
            }

            PointF snapPoint = this.snapPoint;
            if (snapPoint != null) {
               // Snap the marker to the nearest detected pocket, if any
               Iterator pocketIterator = this.pockets.iterator();
               // A linear scan by squared distance. Ties keep the earlier pocket because the
               // comparison is strict. With no pockets, nearest stays null and the raw snap point
               // is used.
               Object nearest = null;
               if (pocketIterator.hasNext()) {
                  nearest = pocketIterator.next();
                  if (pocketIterator.hasNext()) {
                     PointF first = ((DetectedPocket) nearest).center;
                     float firstDx = first.x - snapPoint.x;
                     float firstDy = first.y - snapPoint.y;
                     float bestDistance = firstDy * firstDy + firstDx * firstDx;

                     do {
                        Object candidate = pocketIterator.next();
                        PointF center = ((DetectedPocket) candidate).center;
                        float candidateDx = center.x - snapPoint.x;
                        float candidateDy = center.y - snapPoint.y;
                        float distance = candidateDy * candidateDy + candidateDx * candidateDx;
                        if (Float.compare(bestDistance, distance) > 0) {
                           nearest = candidate;
                           bestDistance = distance;
                        }
                     } while (pocketIterator.hasNext());
                  }
               }

               DetectedPocket nearestPocket = (DetectedPocket) nearest;
               if (nearestPocket != null) {
                  // When a pocket is found, the marker is centred on the pocket rather than on the
                  // snap point itself.
                  snapPoint = nearestPocket.center;
               }

               float markerRadius;
               if (nearestPocket != null) {
                  markerRadius = nearestPocket.radius;
                  // Non-corner pockets are drawn at 82% of their radius, as in drawPockets. With
                  // no pocket, the radius is the larger of 6 dp and 80% of ballRadius.
                  if (nearestPocket.kind != PointKind.CORNER) {
                     markerRadius *= 0.82F;
                  }
               } else {
                  markerRadius = Math.max(this.density * 6.0F, this.ballRadius * 0.8F);
               }

               canvas.drawCircle(snapPoint.x, snapPoint.y, markerRadius, this.ghostPointPaint);
            }
         }

         // Rings and diagnostics are drawn even when there is no shot data at all.
         this.drawBallRings(canvas);
         if (this.diagnosticsVisible) {
            this.drawPockets(canvas);
         }

         this.drawDiagnostics(canvas);
         return;
      }

      this.drawPockets(canvas);
      this.drawBallRings(canvas);
      if (this.aiming) {
         PointF touchPoint = this.touchPoint;
         PointF origin = this.origin;
         float dx = touchPoint.x - origin.x;
         float dy = touchPoint.y - origin.y;
         float length = (float) Math.hypot(dx, dy);
         // When the touch point is closer than 2 pixels to the origin, the ray is skipped to avoid
         // dividing by a tiny length, but both dots are still drawn.
         if (!(length < 2.0F)) {
            float dirX = dx / length;
            float dirY = dy / length;
            // Distance along the aim ray to the nearest view edge
            float limit = Float.POSITIVE_INFINITY;
            // Each direction component larger than 1e-4 in magnitude gives the distance to the
            // edge it moves toward, and the smallest distance wins. For example, origin (100,200)
            // and touch (400,600) on a 1080x1920 view give dir (0.6,0.8) and limits 1633.3 and
            // 2150, so the ray ends on the right edge at x 1080.
            if (dirX > 1.0E-4F) {
               limit = Math.min(Float.POSITIVE_INFINITY, (this.getWidth() - origin.x) / dirX);
            }

            if (dirX < -1.0E-4F) {
               limit = Math.min(limit, (0.0F - origin.x) / dirX);
            }

            if (dirY > 1.0E-4F) {
               limit = Math.min(limit, (this.getHeight() - origin.y) / dirY);
            }

            if (dirY < -1.0E-4F) {
               limit = Math.min(limit, (0.0F - origin.y) / dirY);
            }

            if (!Float.isInfinite(limit) && !Float.isNaN(limit)) {
               // A negative limit, which occurs when the origin already lies past the edge it
               // moves toward, is clamped to 0.
               rayLength = Math.max(0.0F, limit);
            }

            canvas.drawLine(origin.x, origin.y, dirX * rayLength + origin.x, dirY * rayLength + origin.y, this.aimPaint);
         }

         float dotRadius = this.density * 2.0F;
         canvas.drawCircle(origin.x, origin.y, dotRadius, this.pointerPaint);
         canvas.drawCircle(touchPoint.x, touchPoint.y, dotRadius, this.pointerPaint);
      }

      this.drawDiagnostics(canvas);
   }

   /**
    * Draws the highlight rectangle, the rounded dashed outline and the target rectangle, each only
    * when set, underneath the pocket circles.
    */
   public final void drawPockets(Canvas canvas) {
      RectF highlightRect = this.highlightRect;
      if (highlightRect != null) {
         canvas.drawRect(highlightRect, this.highlightPaint);
      }

      RectF dashedRect = this.dashedRect;
      if (dashedRect != null) {
         float corner = this.density * 7.0F;
         canvas.drawRoundRect(dashedRect, corner, corner, this.cushionPaint);
      }

      RectF targetRect = this.targetRect;
      if (targetRect != null) {
         canvas.drawRect(targetRect, this.targetPaint);
      }

      Iterator pocketIterator = this.pockets.iterator();

      while (pocketIterator.hasNext()) {
         DetectedPocket pocket = (DetectedPocket) pocketIterator.next();
         float radius = pocket.radius;
         // Only corner pockets use their full radius; the others shrink to 82%, so a radius of 20
         // becomes 16.4.
         if (pocket.kind != PointKind.CORNER) {
            radius *= 0.82F;
         }

         PointF center = pocket.center;
         canvas.drawCircle(center.x, center.y, radius, this.pocketPaint);
      }
   }

   /**
    * Draws the cue ball first with the highlight paint, then each detected ball. Each ball uses
    * its own radius when above 1 and the scene radius otherwise. Rings whose resolved radius is 1
    * or less are skipped.
    */
   public final void drawBallRings(Canvas canvas) {
      PointF ballCenter = this.ballCenter;
      if (ballCenter != null) {
         float radius = this.ballRadius;
         if (radius > 1.0F) {
            this.drawRing(canvas, ballCenter, radius, this.ballHighlightPaint);
         }
      }

      Iterator ballIterator = this.balls.iterator();

      while (ballIterator.hasNext()) {
         DetectedBall ball = (DetectedBall) ballIterator.next();
         Float ownRadius;
         if (ball.radius > 1.0F) {
            ownRadius = ball.radius;
         } else {
            ownRadius = null;
         }

         float ringRadius;
         if (ownRadius != null) {
            ringRadius = ownRadius;
         } else {
            ringRadius = this.ballRadius;
         }

         if (ringRadius > 1.0F) {
            this.drawRing(canvas, ball.center, ringRadius, this.ballRingPaint);
         }
      }
   }

   /**
    * Ring geometry comes from BallUtilsKt.computeRadii, and nothing is drawn unless both its
    * stroke width and its path radius are positive. The stroke width is written into the caller's
    * paint and stays there after the call.
    */
   public final void drawRing(Canvas canvas, PointF center, float ballRadius, Paint paint) {
      Metrics metrics = BallUtilsKt.computeRadii(ballRadius, this.density);
      if (!(metrics.strokeWidth <= 0.0F) && !(metrics.pathRadius <= 0.0F)) {
         paint.setStrokeWidth(metrics.strokeWidth);
         canvas.drawCircle(center.x, center.y, metrics.pathRadius, paint);
      }
   }

   /**
    * Draws the multi-line text in a rounded box at a fixed offset of 10 dp by 72 dp from the
    * top-left corner, sized to the widest line. Blank text draws nothing.
    */
   public final void drawDiagnostics(Canvas canvas) {
      if (!StringsKt.isBlank(this.runtimeDiagnostics)) {
         // The split keeps empty pieces, so blank lines still take up a row.
         List lines = StringsKt.split(this.runtimeDiagnostics, new char[]{'\n'}, false, 0);
         float padding = 7.0F * this.density;
         float lineHeight = 15.5F * this.density;
         Iterator lineIterator = lines.iterator();
         Paint textPaint = this.labelPaint;
         Float widest;
         if (!lineIterator.hasNext()) {
            widest = null;
         } else {
            float width = textPaint.measureText((String) lineIterator.next());
            while (lineIterator.hasNext()) {
               width = Math.max(width, textPaint.measureText((String) lineIterator.next()));
            }

            widest = width;
         }

         float textWidth = widest != null ? widest : 0.0F;
         float left = this.density * 10.0F;
         float top = this.density * 72.0F;
         // Example at density 2 with three lines whose widest is 200 px: padding is 14 and line
         // height is 31, so the box runs from (20,144) to (248,265).
         float doublePadding = 2.0F * padding;
         float right = textWidth + left + doublePadding;
         float bottom = lines.size() * lineHeight + top + doublePadding;
         float corner = this.density * 6.0F;
         canvas.drawRoundRect(left, top, right, bottom, corner, corner, this.backgroundPaint);
         // The ascent is negative, so subtracting it puts the first baseline where the tallest
         // glyphs start just inside the top padding.
         float baseline = top + padding - textPaint.getFontMetrics().ascent;
         for (String line : (List<String>) lines) {
            canvas.drawText(line, left + padding, baseline, textPaint);
            baseline += lineHeight;
         }
      }
   }

   /**
    * Draws two bars straddling the contact point and parallel to the cushion: horizontal bars for
    * top or bottom, vertical bars for left or right. A null side draws one horizontal line
    * instead. At density 2 and ballRadius 20, the offset is max(8, 5.4) = 8 and the half-length is
    * max(5, 3.6) = 5.
    */
   public final void drawCushionMarker(Canvas canvas, PointF center, CushionSide cushionSide) {
      float offset = Math.max(this.density * 4.0F, this.ballRadius * 0.27F);
      float halfLength = Math.max(this.density * 2.5F, this.ballRadius * 0.18F);
      Paint paint = this.cornerPaint;
      if (cushionSide == null) {
         canvas.drawLine(center.x - offset, center.y, center.x + offset, center.y, paint);
      } else {
         switch (cushionSide) {
            case TOP:
            case BOTTOM:
               canvas.drawLine(center.x - halfLength, center.y - offset, center.x + halfLength, center.y - offset, paint);
               canvas.drawLine(center.x - halfLength, center.y + offset, center.x + halfLength, center.y + offset, paint);
               return;
            case LEFT:
            case RIGHT:
               canvas.drawLine(center.x - offset, center.y - halfLength, center.x - offset, center.y + halfLength, paint);
               canvas.drawLine(center.x + offset, center.y - halfLength, center.x + offset, center.y + halfLength, paint);
               return;
            default:
               // Any side outside the four listed values throws.
               throw new NoWhenBranchMatchedException();
         }
      }
   }

   /**
    * Draws one straight tick centred on (centerX, centerY) along (dirX, dirY), reaching halfLength
    * each way, with the view's arrowPaint. A unit direction gives a tick 2·halfLength long.
    */
   public static final void drawArrowHead(
      Canvas canvas,
      float halfLength,
      TrajectoryOverlayView view,
      float centerX,
      float centerY,
      float dirX,
      float dirY
   ) {
      float offsetX = dirX * halfLength;
      float offsetY = dirY * halfLength;
      canvas.drawLine(centerX - offsetX, centerY - offsetY, centerX + offsetX, centerY + offsetY, view.arrowPaint);
   }

   /**
    * Sets the mode and resets the scene to empty lists, no rectangles, no cue ball and a zero
    * radius. Shot data from setShot is left in place.
    */
   public static void setLiveMode(TrajectoryOverlayView view, boolean liveMode) {
      List empty = Collections.emptyList();
      view.setScene(null, null, liveMode, empty, empty, 0.0F, null);
   }
}
