/*
 * Computes the axis-aligned box that encloses a group of label items, and lists or sets the
 * selection state of items on a page view. computeBounds turns each item's marginLeft, marginTop,
 * width and height into four corners and passes three of them through polarOffset with a zero
 * angle. It then grows a per-item RectBounds around those corners and merges each item's box into
 * a running total. RectBounds stores left, top, width and height rather than four edges, so its
 * edge setters must keep the opposite edge in place. getSelectedItems and setItemsSelected work on
 * the page's direct children and their View selection state.
 */
package com.bratatix.editprint.common.dslabel;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DSItemUtil {
        public static class Geometry {
            static public class Coordinate {
                public Coordinate(double x, double y) {
                    this.x = x;
                    this.y = y;
                }
                public double x;
                public double y;
            };

            static public class PointD {
                public double x;
                public double y;
                public PointD(double x, double y) {
                    this.x = x;
                    this.y = y;
                }
            };

            // Rotates end around origin by dstOffsetAngle (radians), keeping its distance from origin.
            static public PointD polarOffset(PointD origin, PointD end, double dstOffsetAngle) {
                // The straight-line distance from origin to end becomes the radius of the rotated
                // result.
                double distance = Math.sqrt(Math.pow(end.x - origin.x, 2) + Math.pow(end.y - origin.y, 2));
                double dstAngle = 0;
                // Coincident points give distance 0, so the result is origin whatever the angle.
                if (origin.x == end.x && origin.y == end.y) {
                    dstAngle = 0;
                } else if (origin.x == end.x) {
                    // A vertical segment would divide by zero below, so its angle is set directly:
                    // +90 degrees when end.y is larger, -90 otherwise.
                    if (end.y > origin.y) {
                        dstAngle = 90;
                    } else {
                        dstAngle = -90;
                    }
                } else {
                    // atan of the absolute slope gives 0..90 degrees; the signs of the slope and
                    // of dx then pick the quadrant, giving an angle in (-180, 180] measured from
                    // the +x axis toward +y.
                    double tan = (end.y - origin.y) / (end.x - origin.x);
                    double tanTheta = tan > 0 ? tan : -tan;
                    double oblique = Math.atan(tanTheta);
                    if (tan > 0) {
                        if (end.x > origin.x) {
                            dstAngle = (360 / (2 * Math.PI)) * oblique;
                        } else {
                            // Example: origin (0,0), end (-1,-1): tan 1, oblique 45 degrees, dx
                            // negative, so -135 degrees; cos and sin of that times sqrt 2 give
                            // back (-1,-1).
                            dstAngle = (360 / (2 * Math.PI)) * oblique - 180;
                        }
                    } else {
                        if (end.x > origin.x) {
                            dstAngle = -(360 / (2 * Math.PI)) * oblique;
                        } else {
                            // A horizontal segment pointing toward -x has tan 0, lands in this
                            // branch and gets 180 degrees.
                            dstAngle = 180 - (360 / (2 * Math.PI)) * oblique;
                        }
                    }
                }
                // The degree angle is converted back to radians before the offset is added, so
                // dstOffsetAngle must be in radians.
                double angle = dstAngle * Math.PI / 180 + dstOffsetAngle;
                return new PointD(origin.x + distance * Math.cos(angle), origin.y + distance * Math.sin(angle));
            }

            /**
             * Right and bottom are not stored; they are always derived as left + width and top +
             * height.
             */
            static public class RectBounds {
                public double left = 0;
                public double top = 0;
                public double width = 0;
                public double height = 0;

                /**
                 * Resizes width against the current left, so left should already hold its final
                 * value when this is called.
                 */
                public void setRight(double right) {
                    width = right - left;
                }

                public void setBottom(double bottom) {
                    height = bottom - top;
                }

                /**
                 * Moves the left edge while the right edge stays put: left 10, width 30 (right 40)
                 * set to 5 becomes left 5, width 35.
                 */
                public void setLeft(double left) {
                    double delta = left - this.left;
                    this.left += delta;
                    this.width -= delta;
                }

                public void setTop(double top) {
                    double delta = top - this.top;
                    this.top += delta;
                    this.height -= delta;
                }

                public double getRight() {
                    return left + width;
                }

                public double getBottom() {
                    return top + height;
                }
            };
        }

        /**
         * Returns an all-zero RectBounds for an empty list.
         */
        public static Geometry.RectBounds computeBounds(List<DSItemView> items) {
        Geometry.RectBounds bounds = new Geometry.RectBounds();
        boolean isFirst = true;
        for (DSItemView view : items) {
            double left = view.marginLeft;
            double top = view.marginTop;
            double width = view.width;
            double height = view.height;

            Geometry.RectBounds rectBounds = new Geometry.RectBounds();
            Geometry.PointD topLeft = new Geometry.PointD(left, top);
            Geometry.PointD topRight = new Geometry.PointD(left + width, top);
            Geometry.PointD bottomLeft = new Geometry.PointD(left, top + height);
            Geometry.PointD bottomRight = new Geometry.PointD(left + width, top + height);
            // With a zero offset these come out as topRight, bottomLeft and bottomRight again, up
            // to floating-point rounding.
            Geometry.PointD p1 = Geometry.polarOffset(topLeft, topRight, 0.0);
            Geometry.PointD p2 = Geometry.polarOffset(topLeft, bottomLeft, 0.0);
            Geometry.PointD p3 = Geometry.polarOffset(topLeft, bottomRight, 0.0);

            // Starting from all zeros, setting top and left first and then bottom and right to the
            // same point leaves a zero-size box at the top-left corner, ready to be grown.
            rectBounds.setTop(topLeft.y);
            rectBounds.setLeft(topLeft.x);
            rectBounds.setBottom(topLeft.y);
            rectBounds.setRight(topLeft.x);

            // Each point can only push an edge outward, so the box ends as the min and max over
            // the four points.
            Geometry.PointD[] ps = new Geometry.PointD[]{topLeft, p1, p2, p3};
            for (Geometry.PointD p : ps) {
                if (p.x < rectBounds.left) {
                    rectBounds.setLeft(p.x);
                }
                if (p.x > rectBounds.getRight()) {
                    rectBounds.setRight(p.x);
                }
                if (p.y < rectBounds.top) {
                    rectBounds.setTop(p.y);
                }
                if (p.y > rectBounds.getBottom()) {
                    rectBounds.setBottom(p.y);
                }
            }

            // The first item's box becomes the running total itself and later boxes only widen it;
            // items (10,20,30,40) and (5,50,10,10) give left 5, top 20, width 35, height 40.
            if (isFirst) {
                isFirst = false;
                bounds = rectBounds;
            } else {
                // setLeft and setTop keep the far edge fixed, so the getRight and getBottom checks
                // that follow still compare against the current far edges.
                if (rectBounds.left < bounds.left) {
                    bounds.setLeft(rectBounds.left);
                }
                if (rectBounds.getRight() > bounds.getRight()) {
                    bounds.setRight(rectBounds.getRight());
                }
                if (rectBounds.top < bounds.top) {
                    bounds.setTop(rectBounds.top);
                }
                if (rectBounds.getBottom() > bounds.getBottom()) {
                    bounds.setBottom(rectBounds.getBottom());
                }
            }
        }
        return bounds;
    }

    public static List<DSItemView> getSelectedItems(DSPageView pageView) {
        ArrayList<DSItemView> items = new ArrayList<>();

        // Only direct children are scanned, in child order, and children that are not DSItemView
        // are skipped.
        for (int i = 0; i < pageView.getChildCount(); i ++) {
            View view = pageView.getChildAt(i);
            if (view instanceof DSItemView) {
                DSItemView item = (DSItemView)view;
                if (item.isSelected()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public static void setItemsSelected(List<DSItemView> items, boolean selected) {
        for (DSItemView view : items) {
            // setSelected is called only on items whose state differs from the target.
            if (view.isSelected() != selected) {
                view.setSelected(selected);
            }
        }
    }
}
