/*
 * Runnable that prints a number after a prefix and then sleeps for two seconds, so the thread
 * running it stays alive for that time after printing.
 */
package app;

final class TimedPrinter implements Runnable {

  /** The number to be printed */
  private final int number;

  public final void run() {
    System.out.println(decode("") + number);

    /* Pause for 2 seconds. */
    try {
      // An interruption is caught and printed, so run returns early instead of passing the
      // exception on.
      Thread.sleep(2000);
    } catch (Exception e) {
      System.err.println(e);
    }
  }

  TimedPrinter(int arg) {
    number = arg;
    attach();
  }

  private final void attach() {}

  /** Decodes a string literal XOR-masked with a five-value key cycle. */
  private static String decode(String theString) {
    char[] theStringChars = theString.toCharArray();
    for (int ix = 0, n = theStringChars.length; ix < n; ++ix) {
      int key;
      switch (ix % 5) {
      case 0:
        key = 67;
        break;
      case 1:
        key = 11;
        break;
      case 2:
        key = 48;
        break;
      case 3:
        key = 25;
        break;
      default:
        key = 66;
      }
      theStringChars[ix] ^= key;
    }
    return new String(theStringChars);
  }

}
