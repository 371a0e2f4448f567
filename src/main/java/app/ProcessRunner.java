/*
 * Starts an external command with Runtime.exec and drains its standard output and error on two
 * background StreamPump threads, which keep the lines when echo is on. The exit status is polled
 * through hasExited, which caches the code in exitCode, or awaited through waitForExit. destroy
 * kills the child and drops the process and pump references. A small main driven by standard input
 * keeps runners in a table by name and accepts launch, check and stop commands.
 */
package app;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * Run external processes
 */

public class ProcessRunner {

    /**
     * Equals Integer.MAX_VALUE; getExitCode returns it until hasExited has seen the process end.
     */
    public static final int NO_EXIT_VALUE = 2147483647;

    public Process process;
    /**
     * Set by destroy so that hasExited can answer without touching the released process.
     */
    boolean destroyed;
    int exitCode;
    StreamPump outPump, errPump;

    static final boolean debug = true;

    /////////////////////////////////////////////////////////////////
    // basic support
    /////////////////////////////////////////////////////////////////

    private final void launch (String command, String sep[], boolean echo) throws IOException
	{
	    // Both states are set before exec, so a runner starts as not destroyed and with no exit
	    // code.
	    destroyed = false;
	    exitCode = NO_EXIT_VALUE;
		
	    // Runtime.exec below splits command on whitespace; a null sep, as the two-argument
	    // constructor passes, makes the child inherit this JVM's environment.
	    if (debug) System.err.println(decode(""));

	    // launch the named process
	    process = Runtime.getRuntime().exec (command, sep);
	    if (debug) System.err.println(decode("")+command+"");
	    Assert.check (process != null);

	    // create stream pumps to grab output
	    outPump = new StreamPump (process.getInputStream (), echo);
	    // Without echo the pumps still read their streams but keep no lines, so getOutput and
	    // getErrors then return null.
	    errPump = new StreamPump (process.getErrorStream (), echo);

	    // fire up the output gobblers
	    Thread th = new Thread (outPump);
	    // Pump threads run just below normal priority, and nothing here joins them, so lines may
	    // still be arriving when a caller reads them.
	    th.setPriority (Thread.NORM_PRIORITY - 1);
	    th.start ();

	    th = new Thread (errPump);
	    th.setPriority (Thread.NORM_PRIORITY - 1);
	    th.start ();
	}

    public Vector getOutput()
	{
	    // Returns the live vector that the pump thread keeps appending to.
	    return outPump.lines;
	}
    
    public Vector getErrors()
	{
	    return errPump.lines;
	}

    ///////////////////////////////////////////////////////////////////
    // lifecycle
    ///////////////////////////////////////////////////////////////////

    // monitor and stop process, respectively
    public int waitForExit () throws InterruptedException
	{
	    // Blocks until the child exits and returns its code, but does not store it in exitCode.
	    return process.waitFor ();
	}

    public boolean hasExited ()
	{
	    // abort immediately if process was destroyed
	    if (destroyed)
		{
		    return true;
		}
	    else
		{
		    try
			{
			    // exitValue throws while the child is still running, which is how the running case
			    // is detected.
			    exitCode = process.exitValue ();
			    return true;
			}
		    catch (IllegalThreadStateException e)
			{
			    // thrown if process has not yet exited
			    return false;
			}
		}
	}

    public int getExitCode ()
	{
	    return exitCode;
	}

    public void destroy ()
	{
	    // Afterwards process and the pumps are null, so hasExited relies on destroyed and
	    // getExitCode keeps whatever value it last cached.
	    process.destroy ();
	    destroyed = true;
	    process = null;
	    outPump = errPump = null;
	    Runtime.getRuntime().gc();
	}

    /////////////////////////////////////////////////////////////////////
    // debug
    /////////////////////////////////////////////////////////////////////

    public static void main (String[] args)
    {
	// Runners are keyed by the command string; launching the same string again replaces the older
	// table entry and leaves that process running.
	Hashtable process = new Hashtable ();
	StreamTokenizer cons = new StreamTokenizer (new InputStreamReader (System.in));
	int iterator = -1;
	do
	    {
		// grab next tokens
		System.out.print (decode(""));
		try
		    {
			// Each command is a word token followed by one more token naming the process.
			iterator = cons.nextToken ();
			if (iterator != StreamTokenizer.TT_EOF)
			    {
				String opcode = cons.sval;
				System.out.println (new StringBuffer (decode("")).append (opcode).toString());
				if (opcode.equals ("launch"))
				    {
					// launch a new process
					iterator = cons.nextToken ();
					String procName = cons.sval;
					try
					    {
						// create a new process
						process.put (procName,
							     new ProcessRunner (procName, true));
					    }
					catch (IOException ex)
					    {
						System.err.println (ex.getMessage ());
					    }
				    }
				else if (opcode.equals ("check"))
				    {
					// check on a process
					iterator = cons.nextToken ();
					String procName = cons.sval;
					ProcessRunner pr = (ProcessRunner) process.get (procName);
					if (pr != null)
					    {
						System.out.println (pr.hasExited ());
					    }
					else
					    {
						System.out.println (decode(""));
					    }
				    }
				else if (opcode.equals ("stop"))
				    {
					// stop a process
					iterator = cons.nextToken ();
					String procName = cons.sval;
					ProcessRunner pr = (ProcessRunner) process.get (procName);
					if (pr != null)
					    {
						pr.destroy ();
						process.remove (procName);
						pr = null;
						System.gc ();
					    }
					else
					    {
						System.out.println (decode(""));
					    }
				    }
				else
				    System.out.println (decode(""));
			    }
		    }
		catch (IOException ex) { };
	    }
	while (iterator != StreamTokenizer.TT_EOF);
    }


    // start launching a process
    public ProcessRunner (String cmd, boolean echo) throws IOException
	{
	    launch (cmd, null, echo);
	}

    public ProcessRunner (String cmd, String env[], boolean echo) throws IOException
	{
	    launch (cmd, env, echo);
	}

    private static String decode(String a){char b[] = a.toCharArray();int c=b.length;for (int j=(0);j<c;j++){b[j]=(char)(b[j] ^ keys[j % 5]);}return new String(b);} private static final int keys[] = {81,103,97,124,17};
}
