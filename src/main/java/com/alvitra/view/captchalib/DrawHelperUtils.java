package com.alvitra.view.captchalib;

import android.graphics.Path;
import android.graphics.PointF;

public class DrawHelperUtils {

  /**
   * Appends two cubic Beziers forming a half circle from start to end, whose diameter is the
   * start-end segment; start and end must share x or share y.
   */
  public static void drawPartCircle(PointF start, PointF end, Path path,
      boolean isOutter) {
    // find the center point of this parted circle
    PointF midPoint = new PointF(start.x + (end.x - start.x) / 2, start.y
        + (end.y - start.y) / 2);
    // now find the distance between this midPoint and each of start and end
    // point, they are the radius
    float radius = (float) Math.sqrt(Math.pow((midPoint.x - start.x), 2)
        + Math.pow((midPoint.y - start.y), 2));
    // Control-point factor that makes a cubic Bezier closely approximate a quarter circle; with
    // radius 10, control arms are about 5.52 long.
    float magicNumber = 0.55191505f;

    float r = magicNumber * radius;
    // because this is am part circle, in fact, for each line (up, right, down
    // and left), it could only be one quadrant, so we need to find the
    // quadrant.
    // if they are the same x, they could be either third quadrant (up) or
    // first quadrant(down)
    boolean isFirstQuadrant;
    // Vertical diameter: the bulge goes left or right, its side set by direction and isOutter.
    if (start.x == end.x) {
      isFirstQuadrant = (end.y - start.y) > 0 ? true : false;
      int q = isFirstQuadrant ? 1 : -1;
      if (isOutter) {
        path.cubicTo(start.x + q * r, start.y, midPoint.x + q
            * radius, midPoint.y - q * r, midPoint.x + q * radius,
            midPoint.y);
        path.cubicTo(midPoint.x + q * radius, midPoint.y + q * r, end.x
            + q * r, end.y, end.x, end.y);
      } else {
        path.cubicTo(start.x - q * r, start.y, midPoint.x - q * radius,
            midPoint.y - q * r, midPoint.x - q * radius, midPoint.y);
        path.cubicTo(midPoint.x - q * radius, midPoint.y + q * r, end.x
            - q * r, end.y, end.x, end.y);
      }
    } else {
      // Horizontal diameter: the bulge goes up or down; q flips it when the segment runs right to
      // left.
      isFirstQuadrant = (end.x - start.x) > 0 ? true : false;
      int q = isFirstQuadrant ? 1 : -1;
      if (isOutter) {
        path.cubicTo(start.x, start.y - q * r, midPoint.x - q * r,
            midPoint.y - q * radius, midPoint.x, midPoint.y - q * radius);
        path.cubicTo(midPoint.x + q * r, midPoint.y - q * radius, end.x,
            end.y - q * r, end.x, end.y);
      } else {
        path.cubicTo(start.x, start.y + q * r, midPoint.x - q * r,
            midPoint.y + q * radius, midPoint.x, midPoint.y + q * radius);
        path.cubicTo(midPoint.x + q * r, midPoint.y + q * radius, end.x,
            end.y + q * r, end.x, end.y);
      }
    }
  }
}
