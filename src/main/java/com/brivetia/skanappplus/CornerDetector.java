/*
 * Finds the four corners of a roughly rectangular region from candidate line segments, which are
 * added one at a time as vertical or horizontal lines. findCorners sorts both lists by midpoint
 * and numbers each line by its sorted position. It then picks the strongest line on each side of
 * the image centre as the left, right, bottom and top edge, and intersects neighbouring edges to
 * get the corners. If an edge is missing, opposite edges are not near-parallel, or a corner falls
 * outside the image or too close to its neighbour, it returns a rectangle inset by a margin
 * instead. The returned array is the shared corners field and is overwritten by the next call;
 * nothing in this class removes lines from the lists.
 */
package com.brivetia.skanappplus;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

class CornerDetector
{
    /**
     * Candidates for the left and right edges, kept in midpoint-x order after sortLines.
     */
    private ArrayList<LineSegment> verticalLines;
    /**
     * Candidates for the top and bottom edges, kept in midpoint-y order after sortLines; their
     * index values are what findTopEdge compares.
     */
    private ArrayList<LineSegment> horizontalLines;

    private Comparator<LineSegment> xComparator;
    private Comparator<LineSegment> yComparator;

    /**
     * Four corners in the order top-left, top-right, bottom-right, bottom-left; this same array
     * object is what findCorners and defaultCorners return.
     */
    private Point[] corners;

    /**
     * The chosen edges are public and set by findCorners; all four are nulled together when any
     * edge cannot be found.
     */
    public LineSegment leftLine;
    public LineSegment rightLine;
    public LineSegment bottomLine;
    public LineSegment topLine;

    private int minSize = 20;
    /**
     * Only a field default; the constructor recomputes it from its argument, e.g. 15 gives 225.
     */
    private int minSizeSquared = minSize * minSize;

    public CornerDetector(int minSize_pSize)
    {
        verticalLines = new ArrayList<>();
        horizontalLines = new ArrayList<>();
        xComparator = null;
        yComparator = null;
        corners = null;
        leftLine = null;
        rightLine = null;
        bottomLine = null;
        topLine = null;

        // Compares the sums x1+x2, which orders segments by their midpoint x without dividing by
        // two.
        xComparator = new Comparator()
        {
            public int compare(Object obj, Object obj2)
            {
                return compareByX((LineSegment) obj, (LineSegment) obj2);
            }

            public int compareByX(LineSegment line1, LineSegment line2)
            {
                int x1 = line1.x1;
                int x2 = line1.x2;
                return (x1 + x2) - (line2.x1 + line2.x2);
            }
        };

        // Orders segments by the sum y1+y2, which is twice their midpoint y.
        yComparator = new Comparator()
        {
            public int compare(Object obj, Object obj2)
            {
                return compareByY((LineSegment) obj, (LineSegment) obj2);
            }

            public int compareByY(LineSegment line1, LineSegment line2)
            {
                int y1 = line1.y1;
                int y2 = line1.y2;
                return (y1 + y2) - (line2.y1 + line2.y2);
            }
        };

        // The Point objects are allocated once; resetCorners and defaultCorners change them in
        // place.
        corners = new Point[4];

        corners[0] = new Point(0, 0);
        corners[1] = new Point(0, 0);
        corners[2] = new Point(0, 0);
        corners[3] = new Point(0, 0);

        minSizeSquared = minSize_pSize * minSize_pSize;
    }

    private void resetCorners()
    {
        corners[0].x = 0;
        corners[0].y = 0;

        corners[1].x = 0;
        corners[1].y = 0;

        corners[2].x = 0;
        corners[2].y = 0;

        corners[3].x = 0;
        corners[3].y = 0;
    }

    public void addHorizontalLine(LineSegment line)
    {
        horizontalLines.add(line);
    }

    public void addVerticalLine(LineSegment line)
    {
        verticalLines.add(line);
    }

    /**
     * Returns null when either list has fewer than two lines. sortLines must run before the edge
     * searches, because their fallbacks take the first or last sorted line and findTopEdge
     * compares the indices that sortLines assigns.
     */
    public Point[] findCorners(int w, int h, int margin)
    {
        if (verticalLines.size() < 2 || horizontalLines.size() < 2)
        {
            return null;
        }

        sortLines();
        resetCorners();
        leftLine = findLeftEdge(w, h);
        rightLine = findRightEdge(w, h);
        bottomLine = findBottomEdge(w, h);
        // The bottom edge is found first so the top search can skip the line with the same index.
        topLine = findTopEdge(w, h, bottomLine);

        // The only case that reaches here is a null top edge, which happens when the only top
        // candidate is the bottom line itself.
        if (leftLine == null || rightLine == null || bottomLine == null || topLine == null)
        {
            // Clearing all four edges makes hasEdges report false for this result.
            leftLine = null;
            rightLine = null;
            bottomLine = null;
            topLine = null;

            return defaultCorners(w, h, margin);
        }

        // Corner order is top-left, top-right, bottom-right, bottom-left, each being the
        // intersection of its two edges.
        corners[0] = intersect(leftLine, topLine);
        // intersect returns new Point objects, so these entries replace the ones allocated in the
        // constructor.
        corners[1] = intersect(topLine, rightLine);
        corners[2] = intersect(rightLine, bottomLine);
        corners[3] = intersect(bottomLine, leftLine);

        // The parallel and bounds checks run after the intersections. When one of them fails,
        // defaultCorners overwrites the computed points, but the four edge fields stay set, so
        // hasEdges still returns true.
        if (!areParallel(leftLine, rightLine, bottomLine, topLine))
        {
            return defaultCorners(w, h, margin);
        }

        if (!cornersValid(w, h))
        {
            return defaultCorners(w, h, margin);
        }

        return corners;
    }

    public boolean hasEdges()
    {
        return leftLine != null && rightLine != null && bottomLine != null && topLine != null;
    }

    /**
     * A corner is valid inside [0,w) by [0,h). Each adjacent pair must also be at least minSize
     * apart; the diagonal pairs 0-2 and 1-3 are not checked.
     */
    private boolean cornersValid(int w, int h)
    {
        if (corners[0].x < 0 || corners[0].x >= w || corners[0].y < 0 || corners[0].y >= h)
        {
            return false;
        }

        if (corners[1].x < 0 || corners[1].x >= w || corners[1].y < 0 || corners[1].y >= h)
        {
            return false;
        }

        if (corners[2].x < 0 || corners[2].x >= w || corners[2].y < 0 || corners[2].y >= h)
        {
            return false;
        }

        if (corners[3].x < 0 || corners[3].x >= w || corners[3].y < 0 || corners[3].y >= h)
        {
            return false;
        }

        if (isClose(corners[0].x, corners[0].y, corners[1].x, corners[1].y))
        {
            return false;
        }

        if (isClose(corners[1].x, corners[1].y, corners[2].x, corners[2].y))
        {
            return false;
        }

        if (isClose(corners[2].x, corners[2].y, corners[3].x, corners[3].y))
        {
            return false;
        }

        if (isClose(corners[3].x, corners[3].y, corners[0].x, corners[0].y))
        {
            return false;
        }

        return true;
    }

    // Each pair's angle difference is folded so that nearly opposite angles also count as parallel
    private boolean areParallel(LineSegment line1, LineSegment line2, LineSegment line3, LineSegment line4)
    {
        int diff = Math.abs(line1.angle - line2.angle);
        int diff2 = Math.abs(line3.angle - line4.angle);

        // The first two lines are compared and then the last two; e.g. angles 10 and 170 differ by
        // 160, fold to 20 and pass, while 10 and 50 differ by 40 and fail.
        return (diff > 135 ? 180 - diff : diff) <= 30 && (diff2 > 135 ? 180 - diff2 : diff2) <= 30;
    }

    public static boolean isNearlyParallel(int angle1, int angle2)
    {
        // A difference of 135 or less is not folded; e.g. 0 and 150 fold to 30 and pass, while 0
        // and 100 stay at 100 and fail.
        return Math.abs(angle1 - angle2) > 135 ? (180 - Math.abs(angle1 - angle2)) <= 30 : Math.abs(angle1 - angle2) <= 30;
    }

    private boolean isTooSmall(LineSegment line)
    {
        // Compares squared length with minSizeSquared, so no square root is taken.
        return diagonalLengthSquared(line) < minSizeSquared;
    }

    private boolean isClose(int x1, int y1, int x2, int y2)
    {
        // With minSizeSquared 400, points 15 apart in x and 10 in y give 225 + 100 = 325, which is
        // below 400, so they count as close.
        return squaredDistance(x1, y1, x2, y2) < minSizeSquared;
    }

    public static int diagonalLengthSquared(LineSegment line)
    {
        return squaredDistance(line.x1, line.y1, line.x2, line.y2);
    }

    public Point[] defaultCorners(int w, int h, int margin)
    {
        Point[] pointArr = corners;
        pointArr[0].x = margin;
        corners[0].y = margin;
        corners[1].x = w - margin;
        corners[1].y = margin;
        corners[2].x = w - margin;
        corners[2].y = h - margin;
        corners[3].x = margin;
        corners[3].y = h - margin;
        return corners;
    }

    // Intersection point of the infinite lines through both segments
    private Point intersect(LineSegment line1, LineSegment line2)
    {
        long x1 = line1.x1;
        long y1 = line1.y1;
        long x2 = line1.x2;
        long y2 = line1.y2;
        long x3 = line2.x1;
        long y3 = line2.y1;
        long x4 = line2.x2;
        long y4 = line2.y2;
        // long arithmetic keeps the products of pixel coordinates from overflowing int before the
        // division. The two lines must not be parallel: a zero denominator makes the long division
        // throw ArithmeticException.
        long cross2 = (x3 * y4) - (x4 * y3);
        long dy2 = y3 - y4;
        // The integer division truncates toward zero. E.g. segment (100,0)-(100,480) against
        // (0,240)-(640,240) gives a numerator of -30720000 over -307200, so x is 100.
        int x = (int) ((((cross2 * (x1 - x2)) - (((x1 * y2) - (y1 * x2)) * (x3 - x4))) * -1) / ((dy2 * (x1 - x2)) - ((x3 - x4) * (y1 - y2))));
        long x3y4 = x3 * y4;
        long x4y3 = x4 * y3;
        long y3x1 = y3 * x1;
        long y3x2 = y3 * x2;
        long x1y4 = x1 * y4;
        long y4x2 = y4 * x2;
        // Expanded form with the same denominator as x; the same example gives -73728000 /
        // -307200, so y is 240.
        int y = (int) (((x3y4 * y1 - x3y4 * y2 - x4y3 * y1 + x4y3 * y2 - y3x1 * y2 + y3x2 * y1 + x1y4 * y2 - y4x2 * y1) * -1)
                / ((x3 * -1 * y1) + (x3 * y2) + (y1 * x4) - (x4 * y2) + y3x1 - y3x2 - x1y4 + y4x2));
        return new Point(x, y);
    }

    /**
     * Sorts both lists, then stamps each line's index with its sorted position. Both numberings
     * start at 0, so an index is only meaningful within its own list.
     */
    private void sortLines()
    {
        Collections.sort(verticalLines, xComparator);
        Collections.sort(horizontalLines, yComparator);

        int i = 0;

        for (Iterator<LineSegment> it = verticalLines.iterator(); it.hasNext(); )
        {
            it.next().index = i;

            i++;
        }

        int i2 = 0;

        for (Iterator<LineSegment> it2 = horizontalLines.iterator(); it2.hasNext(); )
        {
            it2.next().index = i2;

            i2++;
        }
    }

    /**
     * Intersects each vertical line with the horizontal centre line y = h/2. It keeps the
     * strongest line that crosses left of w/2. Because the comparison is a strict > starting from
     * 0, lines with strength 0 or less are never picked, and ties keep the earlier, more leftward
     * line. With no match it falls back to the leftmost sorted line.
     */
    public LineSegment findLeftEdge(int w, int h)
    {
        LineSegment found = null;

        if (verticalLines.size() == 0)
        {
            return null;
        }

        int halfW = w / 2;
        int halfH = h / 2;
        LineSegment diagRight = new LineSegment(0, halfH, w, halfH, 0, 0, 0, 0);
        int max = 0;

        for (int i = 0; i < verticalLines.size(); i++)
        {
            LineSegment temp = verticalLines.get(i);

            Point p = intersect(temp, diagRight);

            if (p.x < halfW)
            {
                if (temp.strength > max)
                {
                    max = temp.strength;

                    found = temp;
                }
            }
        }

        if (found != null)
        {
            return found;
        }

        return verticalLines.get(0);
    }

    /**
     * Mirrors findLeftEdge, scanning from the rightmost line, so ties keep the more rightward one.
     * A crossing exactly at w/2 counts for neither side. Needs at least two vertical lines.
     */
    public LineSegment findRightEdge(int w, int h)
    {
        int max = 0;

        if (verticalLines.size() < 2)
        {
            return null;
        }

        LineSegment found = null;
        int halfW = w / 2;
        int halfH = h / 2;
        LineSegment temp1 = new LineSegment(0, halfH, w, halfH, 0, 0, 0, 0);

        int i = verticalLines.size() - 1;

        while (true)
        {
            if (i < 0)
            {
                break;
            }

            LineSegment temp = verticalLines.get(i);

            Point p = intersect(temp, temp1);

            if (p.x > halfW)
            {
                if (temp.strength > max)
                {
                    max = temp.strength;

                    found = temp;
                }
            }

            i--;
        }

        if (found != null)
        {
            return found;
        }

        return verticalLines.get(verticalLines.size() - 1);
    }

    /**
     * Tests every horizontal line except the last for a crossing strictly above h/2 on the
     * vertical centre line, skipping the line whose index equals otherLine's. otherLine must be
     * non-null. With no match it returns the first sorted line, unless that line is otherLine, in
     * which case it returns null.
     */
    public LineSegment findTopEdge(int w, int h, LineSegment otherLine)
    {
        LineSegment found = null;

        if (horizontalLines.size() == 0)
        {
            return null;
        }

        int halfW = w / 2;
        int halfH = h / 2;

        LineSegment diagDown = new LineSegment(halfW, 0, halfW, h, 0, 0, 0, 0);

        LineSegment found2 = null;

        int max = 0;

        for (int i = 0; i < horizontalLines.size() - 1; i++)
        {
            LineSegment temp = horizontalLines.get(i);

            int diff = Math.abs(temp.angle - 90);

            Point p = intersect(temp, diagDown);

            if (p.y < halfH)
            {
                if (temp.index != otherLine.index)
                {
                    if (temp.strength > max)
                    {
                        max = temp.strength;

                        found2 = temp;
                    }
                }
            }
        }

        if (found2 != null)
        {
            return found2;
        }

        if (horizontalLines.get(0).index != otherLine.index)
        {
            return horizontalLines.get(0);
        }

        return found;
    }

    /**
     * A crossing at or below h/2 qualifies, so a line through the exact centre counts as bottom,
     * while the top search requires strictly above. With no positive-strength match it returns the
     * last sorted line.
     */
    public LineSegment findBottomEdge(int w, int h)
    {
        int max = 0;

        if (horizontalLines.size() < 2)
        {
            return null;
        }

        LineSegment found = null;
        int halfW = w / 2;
        int halfH = h / 2;
        LineSegment diagDown = new LineSegment(halfW, 0, halfW, h, 0, 0, 0, 0);

        int i = horizontalLines.size() - 1;

        while (true)
        {
            if (i < 0)
            {
                break;
            }

            LineSegment temp = horizontalLines.get(i);

            Point p = intersect(temp, diagDown);

            if (p.y >= halfH)
            {
                if (temp.strength > max)
                {
                    max = temp.strength;

                    found = temp;
                }
            }

            i--;
        }

        if (found != null)
        {
            return found;
        }

        return horizontalLines.get(horizontalLines.size() - 1);
    }

    /**
     * Returns the live list, so changes made by the caller affect later findCorners calls.
     */
    public ArrayList<LineSegment> getHorizontalLines()
    {
        return horizontalLines;
    }

    /**
     * Works in int arithmetic; e.g. (0,0) and (3,4) give 25.
     */
    public static int squaredDistance(int x1, int y1, int x2, int y2)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (dx * dx) + (dy * dy);
    }
}
