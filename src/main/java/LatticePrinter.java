// Main class that lists the assignments of nodes to
// classes whose product of class sums stays within
// a fixed bound, for growing numbers of nodes.
public class LatticePrinter
{
	static final int maxProduct = 30;
	static final int sides = 3;
	static final String[] labels = { decrypt(""), decrypt(""),decrypt("") };
	static final int[] innerWeights = { 1, 2, 2 };
	static final int[] edgeWeights = { 1, 2, 2 };

	public static void main(String[] args)
	{
		System.out.println("");	
		System.out.println(decrypt(""));

		int i, j, k,
			n = 0,
			done = 0,
			product,
			nextProduct;

		int[] choice, sums;

		int[][] nodes;

		while (done == 0)
		{
			System.out.println("");	
			nodes = new int[n][sides];

			for (i = 0; i < n; i++)
			{
				nodes[i] = new int[sides];

				for (j = 0; j < sides; j++)
				{
					if (i == 0 || i == n - 1)
						nodes[i][j] = edgeWeights[j];
					else nodes[i][j] = innerWeights[j];
				}
			}

			done = 1;

			// Allocate vertex choice list.
			choice = new int[n];
			for (i = 0; i < n; i++)
				choice[i] = 0;

			// Compute initial sums.
			sums = new int[sides];
			for (j = 0; j < sides; j++) sums[j] = 1;
			for (i = 0; i < n; i++)
				sums[choice[i]] += nodes[i][choice[i]];

			int choosing = 1;
			while (choosing != 0)
			{
				// Test the product of class sums
				// for potential listing.
				product = 1;
				for (k = 0; k < sides; k++)
					product *= sums[k];

				if (product <= maxProduct)
				{
					done = 0;

					System.out.print(decrypt(""));
					for (k = 0; k < n; k++)
					{
						System.out.print(decrypt("")
											+ labels[choice[k]] + decrypt("") + k);
					}
					System.out.print(decrypt(""));

					System.out.print(decrypt(""));
					for (k = 0; k < n; k++)
						System.out.print(decrypt("") + k
											+ "");
					System.out.print(decrypt(""));
				}

				choosing = 0;
				// Advance the choices like a counter; a node only moves
				// on to the next one after wrapping around.
				for (i = 0; i < n;)
				{
					sums[choice[i]] -= nodes[i][choice[i]];
					if (++choice[i] >= sides)
					{
						choice[i] = 0;
						sums[choice[i]] += nodes[i][choice[i]];
						i++;
						continue;
					}
					else
					{
						sums[choice[i]] += nodes[i][choice[i]];

						// Determine whether we should continue in this direction.
						nextProduct = 1;
						for (k = 0; k < sides; k++)
							nextProduct *= sums[k];

						if (nextProduct <= maxProduct)
						{
							choosing = 1;
							i = n;
						}
					}
				}
			}

			n += 1;
		}

		System.out.println("");
		System.out.println(decrypt(""));
		System.out.println("");
	}

	private static String decrypt(String str)
	{
		char[] chars = str.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++)
			chars[i] ^= switch (i % 5)
			{
				case 0 -> 0x7E;
				case 1 -> 0x7A;
				case 2 -> 0x51;
				case 3 -> 0x4A;
				default -> 0x1D;
			};

		return new String(chars);
	}
}
