/*
 * Static helpers for reading text and tokenized input, handling file paths, asking the user for
 * files through Swing dialogs, loading configuration into Properties, and copying, converting and
 * comparing numeric arrays. The token readers take one token from a StreamTokenizer and pass any
 * mismatch to Assert.throwParseError, which throws an IOException naming the expected item and the
 * line. parseArgs adds command-line flags to a Properties object such as the one loadProperties
 * returns. The methods keep no state between calls.
 */
package app;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

public class Utils {

  public static void writeString(BufferedOutputStream stream, String data) throws IOException {
    stream.write(data.getBytes());
  }

  /** @return The concatenation of all input lines. */
  public static String readAll(BufferedReader stream) throws IOException {
    StringBuffer result = new StringBuffer();
    String buffer = stream.readLine();
    while (buffer != null) {
      result.append(buffer);
      buffer = stream.readLine();
    }
    stream.close();
    return result.toString();
  }

  /** Skips to the next newline character (consuming it) or to the end of the stream. */
  public static void skipLine(InputStream stream) throws IOException {
    int ch;
    while ((ch = stream.read()) != '\n' && ch != -1);
  }

  /** Reads an entire line from a file. */
  public static String readLine(InputStream stream) throws IOException {
    // Reads at most 2048 bytes, and a longer line is cut there with the rest left in the stream
    // for the next call. The newline is consumed but not returned, and an end of stream before any
    // byte gives an empty string, the same as an empty line.
    byte[] buffer = new byte[2048];
    int length = 0;
    int ch = 0;
    do {
      ch = stream.read();
      if (ch == -1)
        break;
      if (ch != '\n') {
        buffer[length] = (byte) ch;
        ++length;
        if (length == buffer.length)
          break;
      }
    } while (ch != '\n');
    return new String(buffer, 0, length);
  }

  /** Prints a token read from a stream tokenizer. */
  public static void printToken(StreamTokenizer stream) {
    // Ordinary characters reach the default case, which prints the numeric type code, that is, the
    // character's value.
    switch (stream.ttype) {
    case StreamTokenizer.TT_NUMBER:
      System.out.print(stream.nval);
      break;

    case StreamTokenizer.TT_WORD:
      System.out.print(stream.sval);
      break;

    case StreamTokenizer.TT_EOL:
      System.out.print(decode(""));
      break;

    case StreamTokenizer.TT_EOF:
      System.out.print(decode(""));
      break;

    default:
      System.out.print(decode("") + stream.ttype + "");
    }
  }

  /* Reads an expected parse keyword. */
  public static void expectWord(StreamTokenizer stream, String expected, String name)
      throws IOException {
    // A token of the wrong type and a word other than expected both throw through
    // Assert.throwParseError, with the caller's name and the tokenizer's line number.
    int type = stream.nextToken();
    if (type != StreamTokenizer.TT_WORD)
      Assert.throwParseError(stream, name);
    if (!stream.sval.equals(expected))
      Assert.throwParseError(stream, name);
  }

  /* Reads a parse keyword. */
  public static String readWord(StreamTokenizer stream, String name) throws IOException {
    int type = stream.nextToken();
    if (type != StreamTokenizer.TT_WORD)
      Assert.throwParseError(stream, name);
    return stream.sval;
  }

  /* Reads a parse keyword, printing the tokenizer state. */
  public static String readWordVerbose(StreamTokenizer stream, String name) throws IOException {
    int type = stream.nextToken();
    // Prints the token type, several fixed lines, and then both nval and sval before checking the
    // type, so the state is shown even when the parse fails.
    System.out.println(decode("") + type);
    System.out.println(decode(""));
    System.out.println(decode(""));
    System.out.println(decode(""));
    System.out.println(decode(""));
    System.out.println(decode("") + stream.nval);
    System.out.println(decode("") + stream.sval);
    if (type != StreamTokenizer.TT_WORD)
      Assert.throwParseError(stream, name);
    return stream.sval;
  }

  /* Reads a parse number. */
  public static double readNumber(StreamTokenizer stream, String name) throws IOException {
    int type = stream.nextToken();
    // Any non-number token throws; a word that looks numeric is accepted only if the tokenizer's
    // syntax parses numbers.
    if (type != StreamTokenizer.TT_NUMBER)
      Assert.throwParseError(stream, name);
    return stream.nval;
  }

  public static String removeExtension(String absolutePath) {
    // A dot counts only if it comes after the last '/'. In "dir.v/file" the dot at 3 comes before
    // the slash at 5, so the path comes back unchanged, while "a/b.txt" gives "a/b". Only '/' is
    // taken as a separator.
    int index = absolutePath.lastIndexOf('.');
    if (index == -1 || index < absolutePath.lastIndexOf('/'))
      return absolutePath;
    return absolutePath.substring(0, index);
  }

  public static String getExtension(String absolutePath) {
    // The result includes the dot, so "a/b.txt" gives ".txt"; null means there is no dot after the
    // last '/'.
    int index = absolutePath.lastIndexOf('.');
    if (index == -1 || index < absolutePath.lastIndexOf('/'))
      return null;
    return absolutePath.substring(index);
  }

  public static String addExtensionIfMissing(String absolutePath, String extension) {
    // The extension is appended as given, so the caller must include the dot.
    if (getExtension(absolutePath) == null)
      absolutePath = absolutePath + extension;
    return absolutePath;
  }

  public static String chooseFile(Component parent) {
    String userDir = System.getProperty("user.dir");
    JFileChooser chooser = new JFileChooser(userDir);
    // Returns null when the dialog is cancelled or a directory is selected; the dialog opens in
    // the working directory.
    int result = chooser.showOpenDialog(parent);
    if (result != JFileChooser.APPROVE_OPTION)
      return null;
    File file = chooser.getSelectedFile();
    if (file == null || file.isDirectory())
      return null;
    return file.getPath();
  }

  /** Chooses a directory or folder */
  public static String chooseDirectory(Component parent) {
    String userDir = System.getProperty("user.dir");
    JFileChooser chooser = new JFileChooser(userDir);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int returnVal = chooser.showOpenDialog(parent);
    if (returnVal != JFileChooser.APPROVE_OPTION)
      return null;
    File file = chooser.getSelectedFile();
    if (file == null)
      return null;
    return file.getPath();
  }

  public static Properties loadProperties(String absolutePath) throws IOException {
    Properties result = new Properties();
    InputStream stream = new FileInputStream(absolutePath);
    result.load(stream);
    stream.close();
    return result;
  }

  public static void parseArgs(Properties config, String[] args) {
    int ix, n;
    Object value;
    // Each argument starting with '-' becomes a key, dash included. Its value is the next argument
    // if that one doesn't start with '-', otherwise Boolean.TRUE: {"-v","-n","5"} stores -v=TRUE
    // and -n="5". A value that is used is skipped later because it has no dash. A repeated flag
    // keeps the last value, and a negative number such as "-3" is taken as a flag.
    for (ix = 0, n = args.length; ix < n; ++ix) {
      if (!args[ix].startsWith("-"))
        continue;
      value = Boolean.TRUE;
      if (ix < n - 1 && !args[ix + 1].startsWith("-"))
        value = args[ix + 1];
      config.put(args[ix], value);
    }
  }

  public static void sleepMillis(int arg) {
    // Prints the delay first; an interruption is ignored without a message and ends the sleep
    // early.
    System.out.println(decode("") + arg);
    try {
      Thread.sleep(arg);
    } catch (Exception anyErr) {
    }
  }

  public static void waitForEnter() {
    System.out.println(decode(""));
    try {
      // Reads a single byte, so the rest of the typed line stays buffered in System.in for the
      // next reader.
      System.in.read();
    } catch (Exception anyErr) {
    }
  }

  public static String replaceFirst(String source, String pattern, String replacement) {
    // Matches the pattern as plain text, not as a regular expression: ("a.b.c", ".", "-") gives
    // "a-b.c".
    int k = source.indexOf(pattern);
    if (k < 0)
      return source;
    String source1 = source.substring(0, k);
    String source2 = source.substring(k + pattern.length(), source.length());
    return source1 + replacement + source2;
  }

  public static ArrayList tokenize(String arg, String delimiters) {
    // Returns null rather than an empty list when there are no tokens, for an empty string or one
    // made only of delimiters.
    ArrayList result = null;
    StringTokenizer st = new StringTokenizer(arg, delimiters, false);
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (result == null)
        result = new ArrayList(5);
      result.add(token);
    }
    return result;
  }

  public static int[][] copyIntMatrix(int[][] arg) {
    int ix, n;
    // The outer clone still shares the rows, so each row is cloned in turn; the copy then shares
    // no arrays with the input.
    int[][] result = (int[][]) arg.clone();
    for (ix = 0, n = arg.length; ix < n; ++ix)
      result[ix] = (int[]) arg[ix].clone();
    return result;
  }

  public static float[][] copyFloatMatrix(float[][] arg) {
    int ix, n;
    float[][] result = (float[][]) arg.clone();
    for (ix = 0, n = arg.length; ix < n; ++ix)
      result[ix] = (float[]) arg[ix].clone();
    return result;
  }

  public static double[][] copyDoubleMatrix(double[][] arg) {
    int ix, n;
    double[][] result = (double[][]) arg.clone();
    for (ix = 0, n = arg.length; ix < n; ++ix)
      result[ix] = (double[]) arg[ix].clone();
    return result;
  }

  public static double[] toDoubleArray(float[] input) {
    int ix, n;
    n = input.length;
    double[] result = new double[n];
    for (ix = 0; ix < n; ++ix)
      result[ix] = input[ix];
    return result;
  }

  public static double[][] toDoubleMatrix(float[][] input) {
    int ix, jx, m, n;
    // The width comes from row 0, so a longer row is cut to that width, a shorter one throws
    // ArrayIndexOutOfBoundsException, and an empty outer array throws at input[0].
    m = input.length;
    n = input[0].length;
    double[][] result = new double[m][n];
    for (ix = 0; ix < m; ++ix)
      for (jx = 0; jx < n; ++jx)
        result[ix][jx] = input[ix][jx];
    return result;
  }

  public static float[] toFloatArray(double[] input) {
    int ix, n;
    n = input.length;
    float[] result = new float[n];
    for (ix = 0; ix < n; ++ix)
      result[ix] = (float) input[ix];
    return result;
  }

  public static float[][] toFloatMatrix(double[][] input) {
    int ix, jx, m, n;
    m = input.length;
    n = input[0].length;
    float[][] result = new float[m][n];
    for (ix = 0; ix < m; ++ix)
      for (jx = 0; jx < n; ++jx)
        result[ix][jx] = (float) input[ix][jx];
    return result;
  }

  public static boolean equalsDoubleArray(double[] arg1, double[] arg2) {
    int ix, n;
    // Compares with !=, so NaN never equals itself, while 0.0 and -0.0 count as equal.
    n = arg1.length;
    if (n != arg2.length)
      return false;
    for (ix = 0; ix < n; ++ix)
      if (arg1[ix] != arg2[ix])
        return false;
    return true;
  }

  public static boolean equalsFloatArray(float[] arg1, float[] arg2) {
    int ix, n;
    n = arg1.length;
    if (n != arg2.length)
      return false;
    for (ix = 0; ix < n; ++ix)
      if (arg1[ix] != arg2[ix])
        return false;
    return true;
  }

  public static float maxOf(float[] input) {
    int ix, n;
    n = input.length;
    // An empty array gives negative infinity, and NaN entries are never greater, so they are
    // skipped.
    float result = Float.NEGATIVE_INFINITY;
    for (ix = 0; ix < n; ++ix)
      if (input[ix] > result)
        result = input[ix];
    return result;
  }

  public static float minOf(float[] input) {
    int ix, n;
    n = input.length;
    // An empty array gives positive infinity, and NaN entries are never smaller, so they are
    // skipped.
    float result = Float.POSITIVE_INFINITY;
    for (ix = 0; ix < n; ++ix)
      if (input[ix] < result)
        result = input[ix];
    return result;
  }

  public static void main(String[] args) {
    try {
      // Reads the first line of test.txt from the working directory; any failure, including a
      // missing file, is printed rather than thrown.
      InputStream stream = new FileInputStream("test.txt");
      String text = readLine(stream);
      System.out.println(decode("") + text + "");
      stream.close();
    } catch (Exception exxx) {
      System.err.println(exxx);
    }
  }

  /** Decodes a string literal XOR-masked with a five-value key cycle. */
  private static String decode(String theString) {
    char[] theStringChars = theString.toCharArray();
    for (int ix = 0, n = theStringChars.length; ix < n; ++ix) {
      int key;
      // The key depends on the index modulo 5: index 8 gives 8 % 5 = 3 and key 67. Applying the
      // same cycle again restores the input.
      switch (ix % 5) {
      case 0:
        key = 23;
        break;
      case 1:
        key = 16;
        break;
      case 2:
        key = 62;
        break;
      case 3:
        key = 67;
        break;
      default:
        key = 101;
      }
      theStringChars[ix] ^= key;
    }
    return new String(theStringChars);
  }

}
