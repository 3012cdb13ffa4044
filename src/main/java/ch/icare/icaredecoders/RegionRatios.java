/*
 * A mutable region given as frame fractions (left, top, width, height), updated in place when code
 * types are combined.
 */
package ch.icare.icaredecoders;

public class RegionRatios
{
    public double left;
    public double top;
    public double width;
    public double height;

    public RegionRatios(double l, double t, double w, double h) {
        left = l;
        top = t;
        width = w;
        height = h;
    }
}
