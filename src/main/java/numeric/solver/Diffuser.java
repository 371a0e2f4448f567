/*
 * Diffuses a float image toward a smooth surface tied to a reference grid. Each step sweeps the
 * rows in place and pulls every approximation cell toward a weighted blend of its four neighbours
 * and the reference value, over-relaxed by a rate; reference cells equal to the mask value use
 * only the neighbour average. run reads an image, seeds the output by kriging interpolation,
 * repeats step for the given cycles, then writes a binary float grid and a PGM. main parses four
 * positional arguments and hands them to run.
 */
package numeric.solver;

import app.Assert;
import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import cli.ArgParser;

import java.io.IOException;

public class Diffuser implements Stepper
{
  /**
   * strength is the diffusion constant, squared inside diffuse; rate scales each correction, so
   * values above 1 over-relax.
   */
  float
    strength,
    rate;

  public void
  step(FloatImage out1,
       FloatImage out2,
       float maskVal)
  {
    diffuse(out1, out2, strength, rate, maskVal);
  }

  public final void
  stepUnsupported(FloatImage u1,
                  FloatImage u2,
                  FloatImage u0,
                  float maskVal)
  {
    Assert.check(false); //not implemented
  }

  /**

  @param u2 the initial guess
  @param maskVal the mask value

  */

  public static final void
  diffuse(FloatImage u0,
          FloatImage u2,
          float diffusionConstant,
          float weightUpdateRate,
          float maskVal)
  {
    // d and c1 come from the implicit equation c1*u - d*(sum of four neighbours) = u0. Example: a
    // constant of 0.5 gives d = 0.25 and c1 = 2.
    float
      d = diffusionConstant*diffusionConstant,
      c1 = 1 + 4*d;

    int
      rows = u0.getHeight(),
      cols = u0.getWidth(), lastCol = cols-1, i, j, next, prev;

    float[]
      u0Row = u0.getData(),
      u2PrevRow = u2.getData(),
      u2CurrentRow = u2.getData(),
      u2NextRow = u2.getData();

    for (i=0; i < rows; i++)
    {
      // Rows at the top and bottom edges use themselves as the missing neighbour, so the boundary
      // is replicated rather than zero.
      prev = (i > 0) ? i - 1 : i;
      next = (i < rows-1) ? i + 1 : i;
      // Row i-1 was already written back, so its neighbour values are this sweep's updated ones,
      // as in Gauss-Seidel.
      u2.readRegion(0, prev, lastCol, prev, u2PrevRow);
      u2.readRegion(0, i, lastCol, i, u2CurrentRow);
      u2.readRegion(0, next, lastCol, next, u2NextRow);
      u0.readRegion(0, i, lastCol, i, u0Row);

      //For each pixel...
      for (j = 0; j < cols; j++)
      {
        // Writing into u2CurrentRow as j advances means fromLeft reads the value updated on this
        // pass.
        u2CurrentRow[j] = updateCell(j,
                                     cols,
                                     u0Row,
                                     u2PrevRow,
                                     u2CurrentRow,
                                     u2NextRow,
                                     d,
                                     weightUpdateRate,
                                     c1,
                                     maskVal);
      }

      u2.writeRegion(0, i, lastCol, i, u2CurrentRow);
    }
  }

  private static final float
  updateCell(int x,
             int cols,
             float[] u0Row,
             float[] u2PrevRow,
             float[] u2CurrentRow,
             float[] u2NextRow,
             float d,
             float weightUpdateRate,
             float c1,
             float maskVal)
  {
    float
      r = (float)0,
      fromLeft  = (x > 0) ? u2CurrentRow[x-1] : u2CurrentRow[x],
      fromRight = (x < cols-1) ? u2CurrentRow[x+1] : u2CurrentRow[x];

    // A cell with valid data subtracts the scaled residual of the implicit equation. Example: u =
    // 1, u0 = 1, all neighbours 0, d = 0.25, c1 = 2, rate 1.7 gives r = 1.7*(2-1)/2 = 0.85, so the
    // cell becomes 0.15.
    if (u0Row[x] != maskVal)
    {
      r = weightUpdateRate*
        (c1*u2CurrentRow[x] - u0Row[x] -
         d*(u2PrevRow[x] + fromLeft + u2NextRow[x] + fromRight))/
         c1;
    }
    else
    {
      // A masked cell ignores u0 and relaxes toward the plain four-neighbour mean.
      r = weightUpdateRate*
        ((float)4*u2CurrentRow[x] -
         (u2PrevRow[x] + fromLeft + u2NextRow[x] + fromRight))/
          (float)4;
    }

    return u2CurrentRow[x] - r; //out
  }

  public static void
  run(String pgmIn,
      String floatOut,
      int cycles,
      float diffusionConstant)
    throws IOException
  {
    Grid
      inGrid = ImageConverter.readAuto(pgmIn)[0];

    float[]
      refGrid = null;

    FloatImage
      iGrid = new FloatGrid(inGrid, (int)0);

    FloatGrid
      oGrid = new FloatGrid("", iGrid.getWidth(), iGrid.getHeight(), (int)0);

    float
      mv = 0f;

    // Fills oGrid from iGrid, treating mv as missing, so diffusion starts from an interpolated
    // guess.
    GridProcessor.interpolateKriging(iGrid, oGrid, mv);

    Diffuser
      sm = new Diffuser(diffusionConstant, (float)1.7);

    for (int i = 0; i < cycles; i++)
    {
      // Progress and the largest difference between the grids are reported every 100 cycles,
      // starting at cycle 0.
      if (i%100 == 0)
      {
        System.out.println(new StringBuffer(decode("")).append(i).toString());
        GridProcessor.maxDifference(decode(""), iGrid, oGrid, mv);
      }

      sm.step(iGrid, oGrid, mv);
    }

    GridProcessor.maxDifference(decode(""), iGrid, oGrid, mv);

    FloatGridIO.computeRange(decode(""), iGrid, refGrid);
    FloatGridIO.computeRange(decode(""), oGrid, refGrid);

    FloatGridIO.saveBinary(oGrid, new StringBuffer().append(floatOut).
                           append(decode("")).toString());

    // The float result is copied back into the input grid so that it can be written as a PGM at
    // the plain output path.
    FloatGridIO.copyToShort(oGrid, inGrid);

    ImageConverter.writePgm(inGrid, floatOut);
  }

  public static void
  main(String[] argStrings)
    {
    try
    {
      ArgParser ap = new ArgParser(argStrings);
      // Four positional arguments: input path, output path, cycle count and diffusion constant.
      ap.parse("- string input - string output - int cycles - float diffusion");
      run(ap.getString(0),
          ap.getString(1),
          ap.getInteger(2).intValue(),
          ap.getFloat(3).floatValue());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.out.println(ex);
      System.exit(1);
    }
    }

  public Diffuser(float wk,
                  float wsu)
  {
    strength = wk;
    rate = wsu;
  }

  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i=0, j=chars.length; i<j; ++i) {
      int mask = '?';
      switch(i%5) {
        case 0: mask = '{'; break;
        case 1: mask = '\b'; break;
        case 2: mask = '\031'; break;
        case 3: mask = '^'; break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars);
  }

}
