/*
 * Reports failed conditions and fatal errors, either by throwing an Error or by printing a stack
 * trace and ending the process with status 1. The shared static flag throwOnFailure decides which
 * of the two check and checkWithMessage do. Each path that prints an error flushes standard output
 * first, so pending normal output comes before the error text. Parse errors from a StreamTokenizer
 * become IOExceptions that carry the line number and the current token. Message text is built from
 * literals passed through decode.
 */
package app;

import java.io.IOException;
import java.io.StreamTokenizer;

public final class Assert {

  /**
   * Read only by check and checkWithMessage: when true they throw the Error, and when false they
   * print it and call System.exit(1); the other methods ignore it.
   */
  public static boolean throwOnFailure = true;

  public final static void check(boolean arg) {
    if (arg)
      return;
    System.out.flush();
    Error err = new Error(decode(""));
    if (throwOnFailure)
      throw err;
    System.err.println(decode(""));
    err.printStackTrace();
    System.exit(1);
  }

  public final static void checkWithMessage(boolean arg, String message) {
    if (arg)
      return;
    System.out.flush();
    Error err = new Error(decode("") + message);
    if (throwOnFailure)
      throw err;
    System.err.println(decode("") + message);
    err.printStackTrace();
    System.exit(1);
  }

  /**
   * Unlike check, this never throws or exits: it prints the trace and the Error and returns, so
   * the caller carries on.
   */
  public final static void reportFailure(boolean arg, String message) {
    if (arg)
      return;
    System.out.flush();
    Error err = new Error(decode("") + message);
    err.printStackTrace();
    System.err.println(err);
  }

  /**
   * Exits with status 1 whatever throwOnFailure holds; the Error is created only so the current
   * stack can be printed.
   */
  public final static void fail(String message) {
    System.out.flush();
    Error err = new Error(message);
    System.err.println(decode("") + message);
    err.printStackTrace();
    System.exit(1);
  }

  public final static void info(String arg) {
    System.out.println(decode("") + arg);
  }

  public final static void exit(int error, String message) {
    System.err.println(message);
    System.exit(error);
  }

  public final static void fatal(Exception e) {
    System.out.flush();
    e.printStackTrace();
    System.out.flush();

    System.err.println(e);
    System.exit(1);
  }

  /** Throws a parse error */
  public final static void throwParseError(StreamTokenizer stream, String tokenName)
      throws IOException {
    String message = decode("") + tokenName + decode("") + stream.lineno();
    // Adds a description of the current token; ordinary single characters and quoted strings match
    // no case, so they add nothing beyond the line number.
    switch (stream.ttype) {
    case StreamTokenizer.TT_NUMBER:
      message = message + decode("") + stream.nval;
      break;
    case StreamTokenizer.TT_WORD:
      message = message + decode("") + stream.sval;
      break;
    case StreamTokenizer.TT_EOL:
      message = message + decode("");
      break;
    case StreamTokenizer.TT_EOF:
      message = message + decode("");
      break;
    }
    throw new IOException(message);
  }

  /** Decodes a string literal XOR-masked with a five-value key cycle. */
  private static String decode(String theString) {
    char[] theStringChars = theString.toCharArray();
    for (int ix = 0, n = theStringChars.length; ix < n; ++ix) {
      int key;
      // The key depends on the character's index modulo 5, so index 7 gives 7 % 5 = 2 and key 16;
      // XOR with the same cycle applied twice restores the input.
      switch (ix % 5) {
      case 0:
        key = 63;
        break;
      case 1:
        key = 120;
        break;
      case 2:
        key = 16;
        break;
      case 3:
        key = 10;
        break;
      default:
        key = 66;
      }
      theStringChars[ix] ^= key;
    }
    return new String(theStringChars);
  }

}
