/*
 * Returns the larger of min(a, b) and min(c, d); for 3, 7, 5, 1 it returns 3.
 */
package unnamed;

class MaxOfMinsFilter implements QuadAverage {

    @Override
    public short average( short a, short b, short c, short d ) {
        short ab = a < b ? a : b;
        short cd = c < d ? c : d;
        ab = ab > cd ? ab : cd;
        return ab;
    }
    
}
