package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** Debug trace of a flow grid: one line per record() (label, min, max, mean) to the file name; no file when the name is blank. */
final class Recorder
{
  PrintWriter out;
  int rows, cols;

  Recorder(float[][] like, String name) throws IOException
  {
    rows = like.length; cols = like[0].length;
    if(name.length() > 0) out = new PrintWriter(new FileWriter(name));
  }

  void record(float[][] grid, String label) throws IOException
  {
    if(out == null) return;
    float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
    double sum = 0;
    for(int y = 0; y < rows; y++)
      for(int x = 0; x < cols; x++){
        float v = grid[y][x];
        if(v < min) min = v;
        if(v > max) max = v;
        sum += v;
      }
    out.println(label + " " + min + " " + max + " " + (sum/(rows*cols)));
    out.flush();
  }
}
