package app;

/**
   A unit of work that can be executed.
*/

public interface Task 
{
	public void execute ();		// run this task
}
