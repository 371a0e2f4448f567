package app;

final class PoolWorker extends Thread {

  private final ThreadPool pool;

  public final void run() {

    Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 3);

    /*
     * The global loop
     */
    while (true) {

      /*
       * Check if there is a pending task
       */
      boolean workDone;
      synchronized (pool.lock) {

        /*
         * Start running a pending task
         */
        if (pool.pendingThreads.size() > 0 && pool.activeCount < pool.maxThreads) {
          Thread pendingThread = (Thread) pool.pendingThreads.elementAt(0);
          pool.pendingThreads.removeElement(pendingThread);
          pool.runningThreads.addElement(pendingThread);
          pendingThread.setPriority(Thread.MIN_PRIORITY + 2);
          pendingThread.start();
          ++pool.activeCount;
          System.out.println("" + pendingThread + decode(""));
        }

      }

      /*
       * Remove running threads that have already stopped, one per pass, until none is left;
       * then pause and try again later.
       */
      while (true) {
        workDone = false;
        synchronized (pool.lock) {
        for (int ix = 0, n = pool.runningThreads.size(); ix < n; ++ix) {
          Thread nextThread = (Thread) pool.runningThreads.elementAt(ix);
          if (nextThread.isAlive())
            continue;
          System.out.println("" + nextThread + decode(""));
          workDone = true;
          pool.runningThreads.removeElement(nextThread);
          --pool.activeCount;
          break;
        }
        }

        if (!workDone) {
          try {
            Thread.currentThread().sleep(500);
          } catch (Exception exx) {
            System.err.println(exx);
          }
          break;
        }
      }
    }
  }

  PoolWorker(ThreadPool arg) {
    pool = arg;
    attach(arg);
  }

  private final void attach(ThreadPool arg) {}

  /** Decodes a string literal XOR-masked with a five-value key cycle. */
  private static String decode(String theString) {
    char[] theStringChars = theString.toCharArray();
    for (int ix = 0, n = theStringChars.length; ix < n; ++ix) {
      int key;
      switch (ix % 5) {
      case 0:
        key = 91;
        break;
      case 1:
        key = 71;
        break;
      case 2:
        key = 117;
        break;
      case 3:
        key = 36;
        break;
      default:
        key = 62;
      }
      theStringChars[ix] ^= key;
    }
    return new String(theStringChars);
  }

}
