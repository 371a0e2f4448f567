/*
 * Plain holder for one mesh result: scratch coefficients, circumspheres, vertex rows and counts.
 */
package app.imaging;

public class Triangulation
{   
  double coeffs[][];

  double solutions[][];

  int indices[][];
  
  int size, fixedCount, dimension;
}
