package app;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class ChainedException extends RuntimeException {

  /**
   * The cause of this exception. It may be null.
   */
  protected Throwable cause;

  /**
   * Utility method to print a stack trace.
   */
  public static String stackTraceToString(Throwable cause) {
    ByteArrayOutputStream sink = new ByteArrayOutputStream(1000);
    PrintWriter sinkPrinter = new PrintWriter(sink);
    cause.printStackTrace(sinkPrinter);
    sinkPrinter.flush();
    return sink.toString();
  }

  /**
   * Formats the cause with the stack trace, if it is non-null.
   */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer(decode(""));
    if (getMessage() != null) {
      stringBuffer.append(getMessage());
      stringBuffer.append("\n");
    }
    if (cause != null) {
      stringBuffer.append(decode(""));
      stringBuffer.append(cause.toString());
      stringBuffer.append("\n");
      stringBuffer.append(decode(""));
      stringBuffer.append(stackTraceToString(cause));
    }
    return stringBuffer.toString();
  }

  public ChainedException(String message, Throwable causeException) {
    super(message);
    cause = causeException;
  }

  /** Decodes a string literal XOR-masked with a five-value key cycle. */
  private static String decode(String theString) {
    char[] theStringChars = theString.toCharArray();
    for (int ix = 0, n = theStringChars.length; ix < n; ++ix) {
      int key;
      switch (ix % 5) {
      case 0:
        key = 10;
        break;
      case 1:
        key = 63;
        break;
      case 2:
        key = 82;
        break;
      case 3:
        key = 62;
        break;
      default:
        key = 91;
      }
      theStringChars[ix] ^= key;
    }
    return new String(theStringChars);
  }

}
