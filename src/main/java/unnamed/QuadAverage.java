/*
 * Declares a method that combines four short values into one short average.
 */
package unnamed;

interface QuadAverage {
   public  short average (short a, short b, short c, short d);
}
