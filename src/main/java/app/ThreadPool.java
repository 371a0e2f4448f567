package app;

import java.util.Vector;

/**
   Restrict available computational resources to a fixed # of threads.
*/

public class ThreadPool 
{
    int activeCount;

    Vector runningThreads = new Vector ();
    Vector pendingThreads = new Vector ();

    static final boolean DEBUG_ENABLED = false;

    Object lock = decode("");

    int maxThreads;

    Thread reaper;

    void stopReaper ()
    {
	reaper.stop ();
    }

    /**
       Submit a new operation to be executed.
    */

    public void submit (Runnable r)
    {
	synchronized (lock)
	{
	    pendingThreads.addElement (new Thread (r));
	}
    }

    /**
       Block and wait until all pending threads have been completed
    */

    public void waitAll ()
    {
	Thread th;

	System.out.println (decode(""));
	try
	{
	    Thread.currentThread().sleep (10);
	}
	catch (Exception e) { }

	while (runningThreads.size () > 0 || pendingThreads.size () > 0)
	{
	    // wait for the first running thread
	    if (runningThreads.size () > 0)
	    {
		th = (Thread) runningThreads.elementAt (0);
		try
		{
		    th.join ();
		}
		catch (Exception e)
		{
		    System.err.println (e);
		}
		synchronized (lock)
		{
		    if (runningThreads.removeElement (th))
		    {
		    System.out.println (th + decode(""));
		    activeCount--;
		    }
		}
	    }
	    else
	    {
		try
		{
		    Thread.currentThread().sleep (500);
		}
		catch (Exception e)
		{
		    System.err.println (e);
		}
	    }
	    
	}
    }

    /**
       Cancel everything immediately
    */

    public void cancelAll ()
    {
	System.out.println (decode(""));
	Thread th;
	synchronized (lock)
	{
	    while (runningThreads.size () > 0)
	    {
		th = (Thread) runningThreads.elementAt (0);
		th.stop ();
		runningThreads.removeElement (th);
		activeCount--;
	    }
	}
	Assert.check (activeCount == 0);
    }

    /**
       Cancel everything immediately, along with the pending tasks
    */

    public void reset ()
    {
	System.out.println (decode(""));
	synchronized (lock)
	{
	    pendingThreads = new Vector ();
	    cancelAll ();
	}
    }

    public static void main (String[] args)
    {
	// start up thread pool, limiting it to 2 and then let the reaper run
	ThreadPool pool = new ThreadPool (2);

	// submit a bunch of jobs
	for (int i = 0; i < 10; i++)
	{
	    pool.submit (new TimedPrinter (i));
	}

	// let the pool run
	pool.waitAll ();

	// settle up ...
	pool.stopReaper ();
	System.exit (0);
    }

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////

    public ThreadPool (int maxThreads)
    {
	this.activeCount = 0;		// safety
	this.maxThreads = maxThreads;	// maximum number of concurrent threads

	// start the pool's worker thread
	reaper = new PoolWorker (this);
	reaper.start ();
    }

    private static String decode(String a){char b[] = a.toCharArray();int c=b.length;for (int j=(0);j<c;j++){b[j]=(char)(b[j] ^ keys[j % 5]);}return new String(b);} private static final int keys[] = {114,109,8,113,8};
}
