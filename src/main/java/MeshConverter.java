/*
 * Reads whitespace-separated numbers from the file named by the first argument, grouping them in
 * threes into Point3D objects. It passes the point list to ConvexHull and writes the resulting
 * mesh to the file named by the second argument through FaceMesh.write. Any non-numeric token
 * stops the program with exit status -1.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Vector;

// Reads a list of 3-D integer points, builds
// their convex hull and writes the resulting
// face mesh to an output file.
public class MeshConverter
{
	public static void main(String[] args) throws IOException, HullException
	{
		if (args.length == 2)
		{
			BufferedReader f = new BufferedReader(
                               new FileReader(args[0]));
			StreamTokenizer p = new StreamTokenizer(f);

			Vector vv = new Vector();
			Point3D			v;

			// Each pass consumes exactly three tokens, so a trailing incomplete triple reaches the
			// TT_EOF check inside and exits.
			while (p.nextToken() != StreamTokenizer.TT_EOF)
			{
				int x = 0, y = 0, z = 0;

				// The loop condition has already read this token, so its type is checked through
				// ttype.
				if (p.ttype == StreamTokenizer.TT_NUMBER)
					x = (int) p.nval;
				else
				{
					System.out.println(decrypt("")
										+ args[0]);
					System.exit(-1);
				}

				if (p.nextToken() == StreamTokenizer.TT_NUMBER)
					y = (int) p.nval;
				else
				{
					System.out.println(decrypt("")
										+ args[0]);
					System.exit(-1);
				}

				if (p.nextToken() == StreamTokenizer.TT_NUMBER)
					z = (int) p.nval;
				else
				{
					System.out.println(decrypt("")
										+ args[0]);
					System.exit(-1);
				}

				v = new Point3D(x, y, z);
				vv.addElement(v);
			}

			f.close();

			// ConvexHull is assigned to FaceMesh, so it must be a subclass of it.
			FaceMesh mesh = new ConvexHull(vv);
			PrintWriter pw = new PrintWriter(
                             new BufferedWriter(
                             new FileWriter(args[1])));
			mesh.write(pw);
			// Closing flushes the BufferedWriter; without it the written mesh could be lost.
			pw.close();
		}
		else
			System.out.println(decrypt(""));
	}

	private static String decrypt(String str)
	{
		char[] chars = str.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++)
			chars[i] ^= switch (i % 5)
			{
				case 0 -> 0x54;
				case 1 -> 0x63;
				case 2 -> 0x0F;
				case 3 -> 0x33;
				default -> 0x18;
			};

		return new String(chars);
	}
}
