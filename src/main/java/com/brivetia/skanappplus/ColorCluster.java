/*
 * Holds one RGB color with a running count, three integer indices, the position of its last
 * accumulation, a rank and an order. Colors are compared by straight-line (Euclidean) distance in
 * RGB space. isWithinDistance measures against a raw color array and isNearOther against another
 * cluster, and both use <=. A distance exactly equal to the limit therefore still counts as near.
 */
package com.brivetia.skanappplus;

class ColorCluster
{
    private double[] rgb;
    private int count = 0;
    private int indexR;
    private int indexG;
    private int indexB;
    private int lastX;
    private int lastY;
    private int rank;
    private int order;

    /**
     * Copies the first three components into a fresh array, so later changes to the caller's array
     * do not move the cluster; color must have at least three elements.
     */
    public ColorCluster(double[] color, int count, int rank, int order)
    {
        this.rgb = new double[3];
        System.arraycopy(color, 0, this.rgb, 0, 3);
        this.count = count;
        this.rank = rank;
        this.order = order;
    }

    public void setIndices(int indexR, int indexG, int indexB)
    {
        this.indexR = indexR;
        this.indexG = indexG;
        this.indexB = indexB;
    }

    public int getIndexR()
    {
        return this.indexR;
    }

    public int getIndexG()
    {
        return this.indexG;
    }

    public int getIndexB()
    {
        return this.indexB;
    }

    public String toRgbString()
    {
        return formatRgb(this.rgb);
    }

    public boolean isWithinDistance(double[] color, double maxDistance)
    {
        return distanceBetween(color, this.rgb) <= maxDistance;
    }

    public boolean isNearOther(ColorCluster other, double maxDistance)
    {
        return clusterDistance(other, this) <= maxDistance;
    }

    public double getR()
    {
        return this.rgb[0];
    }

    public double getG()
    {
        return this.rgb[1];
    }

    public double getB()
    {
        return this.rgb[2];
    }

    public void setR(double value)
    {
        this.rgb[0] = value;
    }

    public void setG(double value)
    {
        this.rgb[1] = value;
    }

    public void setB(double value)
    {
        this.rgb[2] = value;
    }

    /**
     * Adds amount to the running count, records where it happened, and returns the new total; e.g.
     * count 4, accumulate(2, 10, 7) returns 6 and sets lastX 10, lastY 7.
     */
    public int accumulate(int amount, int x, int y)
    {
        this.count += amount;
        this.lastX = x;
        this.lastY = y;
        return this.count;
    }

    public int getOrder()
    {
        return this.order;
    }

    public int getLastY()
    {
        return this.lastY;
    }

    public int getCount()
    {
        return this.count;
    }

    /**
     * Each channel is truncated to int and then integer-divided by 16; e.g. {255, 128, 17.9}
     * formats as "15.8.1".
     */
    public static String formatRgb(double[] color)
    {
        return String.format("%d.%d.%d", Integer.valueOf(((int) color[0]) / 16), Integer.valueOf(((int) color[1]) / 16), Integer.valueOf(((int) color[2]) / 16));
    }

    /**
     * Square root of the summed squared channel differences; e.g. {0,0,0} to {3,4,0} gives 5.0.
     */
    public static double distanceBetween(double[] first, double[] second)
    {
        return Math.sqrt(((second[0] - first[0]) * (second[0] - first[0])) + ((second[1] - first[1]) * (second[1] - first[1])) + ((second[2] - first[2]) * (second[2] - first[2])));
    }

    /**
     * Same formula as distanceBetween, read through the cluster getters, so the argument order
     * does not affect the result.
     */
    public static double clusterDistance(ColorCluster first, ColorCluster second)
    {
        return Math.sqrt(((second.getR() - first.getR()) * (second.getR() - first.getR())) + ((second.getG() - first.getG()) * (second.getG() - first.getG())) + ((second.getB() - first.getB()) * (second.getB() - first.getB())));
    }
}
