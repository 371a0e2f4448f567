/*
 * Reads typed settings from a Properties object and builds the Filter the pipeline runs.
 * createSolver picks a filter by the "filter" property, falling back to the given default, and
 * reads any window, level or size parameter through getInt. Each getter returns its default when
 * the key is absent, and prints the name and value only when the key is present.
 */
package unnamed;

import app.Assert;

import filters.AverageFilter;
import filters.BlendFilter;
import filters.ContrastFilter;
import filters.DualAverageFilter;
import filters.Filter;
import filters.ImageLoader;
import filters.LogFilter;
import filters.PairFilter;
import filters.PassthroughFilter;
import filters.ThresholdFilter;

import java.util.Properties;

public class ConfigReader
{
  static Filter createSolver(Properties props, String dflt)
  {
    // Either the "filter" property or dflt must be non-null, because equals is called on kernel
    // next.
    String kernel = dflt;
    String str = (String)props.get("filter");
    if( str != null ) kernel = str;
    System.out.println(decode("") + kernel);

    if( kernel.equals("image") ) {
      return new ImageLoader();
    } else if( kernel.equals("log") ) {
      return new LogFilter();
    } else if( kernel.equals("passthrough") ) {
      return new PassthroughFilter();
    } else if( kernel.equals("average") ) {
      // Every windowed, level or sized filter defaults to 19 when its property is missing.
      int avg_window = getInt(props, "average.window", 19);
      System.out.println(decode("") + avg_window);
      return new AverageFilter(avg_window);
    } else if( kernel.equals("pair") ) {
      int pair_diff_window = getInt(props, "pair.window", 19);
      System.out.println(decode("") + pair_diff_window);
      return new PairFilter(pair_diff_window);
    } else if( kernel.equals("threshold") ) {
      int threshold = getInt(props, "threshold.level", 19);
      System.out.println(decode("") + threshold);
      return new ThresholdFilter(threshold);
    } else if( kernel.equals("contrast") ) {
      int window = getInt(props, "contrast.window", 19);
      return new ContrastFilter(window);
    } else if( kernel.equals("dualaverage") ) {
      int window = getInt(props, "dualaverage.window", 19);
      return new DualAverageFilter(window);
    } else if( kernel.equals("blend") ) {
      int size = getInt(props, "blend.size", 19);
      return new BlendFilter(size);
    } else {
      // Unknown names fall through to this check; if it does not stop the program, the method
      // returns null.
      Assert.checkWithMessage(false, decode(""));
    }

    return null;
  }

  static boolean getBoolean(Properties props, String name, boolean bool_default)
  {
    String str = (String)props.get(name);
    boolean result = bool_default;
    if( str != null ) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other text gives false
      // rather than an error.
      result = Boolean.valueOf(str).booleanValue();
      System.out.println(name + " " + result);
    }
    return result;
  }

  static int getInt(Properties props, String name, int def_value)
  {
    String str = (String)props.get(name);
    int result = def_value;
    if( str != null ) {
      // Non-numeric text makes Integer.parseInt throw NumberFormatException instead of falling
      // back to the default.
      result = Integer.parseInt(str);
      System.out.println(name + " " + result);
    }
    return result;
  }

  static float getFloat(Properties props, String name, float def_value)
  {
    String str = (String)props.get(name);
    float result = def_value;
    if( str != null ) {
      // Float.parseFloat already returns a float, so the cast changes nothing; bad text throws
      // NumberFormatException.
      result = (float)Float.parseFloat(str);
      System.out.println(name + " " + result);
    }
    return result;
  }

  /**
   * Same XOR scheme as the other files, with its own five-entry key cycle.
   */
  private static String decode (String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 4; break;
        case 1: key = 64; break;
        case 2: key = 1; break;
        case 3: key = 13; break;
        default: key = 92; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
