/*
 * Sorts ten random floats ascending with a Shell sort and prints them before and after sorting.
 */
package app;

import numeric.RandomGenerator2;

public class ShellSortDemo
{
    public static void shellSort(float[] a, int n)
    {
	int i, j;
	int h;
	float v;

	// Gaps halve from n/2 down to 1, which gives 5, 2, 1 for n = 10. Each pass insertion-sorts
	// every gap-strided subsequence, and the final gap of 1 leaves a[0..n-1] fully sorted.
	for (h = n/2; h > 0; h /= 2)
	    for (i = h; i < n; i++)
		for (j = i-h; j >= 0; j-=h)
		    if (a[j+h] < a[j])	
		    {
			v = a[j]; a[j] = a[j+h]; a[j+h] = v;
		    }
		    else
			break;
    }

    public static void main (String[] args)
    {
	final int N = 10;
	float a[] = new float [N];
	for (int i = 0; i < N; i++)
	{
	    a[i] = RandomGenerator2.nextFloat ();
	    System.out.print (a[i] + " ");
	}
	System.out.println ("");
	shellSort (a, N);
	for (int i = 0; i < N; i++)
	    System.out.print (a[i] + " ");
	System.out.println ("");
    }

}
