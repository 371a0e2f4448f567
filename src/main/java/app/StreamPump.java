package app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
   Reads output from an external process during its run.
   When echo is enabled, each line is printed to the standard
   output and kept in an internal list.
*/

class StreamPump implements Runnable 
{
    InputStream stream;
    Vector lines = null;

    public void run ()
	{
	    StringBuffer sb = new StringBuffer ();
	    try
		{
		    while (true)
			{
			    int c = this.stream.read ();
			    if (c == -1) break;
			    if (lines != null)
				{
				    if (c == '\n')
					{
					    String out = sb.toString ();
					    System.out.println (out);
					    lines.addElement (out);
					    sb.setLength (0);
					}
				    else
					sb.append ((char) c);
				}
			}
		}    
	    catch (IOException ex)
		{
		}
	}

    StreamPump (InputStream stream, boolean echo)
	{
	    this.stream = stream;
	    if (echo) 
		this.lines = new Vector ();
	}
}
