import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StreamTokenizer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// This is a class for checking a license stored
// in a Java source file.  The license information
// may also be displayed using the main method.
public class LicenseChecker
{
	public static byte marker = '*';

	private static DateFormat dateFormat = new SimpleDateFormat(
		decrypt(""));

	public static byte[] digestFile(String sourceFilename, int startPosition)
	{
		// Digests the file up to the first marker,
		// mixing a running position byte into the
		// digest after every byte read.

		try
		{
			MessageDigest md = MessageDigest.getInstance(decrypt(""));
			FileInputStream fis = new FileInputStream(sourceFilename);
			DigestInputStream dis = new DigestInputStream(fis, md);

			dis.on(true);

			try
			{
				int c = dis.read();
				while (c != -1)
				{
					c = dis.read();
					byte current = (byte)(startPosition % 128);

					md.update(current);

					// Scramble position on every byte read
					// throughout the source file.
					startPosition++;

					if (c == marker) break;
				}

				fis.close();
			}
			catch (IOException e)
			{
				System.out.println(e);
			}

			return md.digest();
		}
		catch (Exception e)
		{
			System.out.println(e);
			System.exit(1);
		}

		return null;
	}

	public static Date readStamp(String sourceFilename, 
								 int startPosition) throws Exception
	{
		try
		{
			// Read in original file to compute
			// message digest.
			byte[] originalDigest = digestFile(sourceFilename,
											   startPosition);
			InputStreamReader fr = new FileReader(sourceFilename);
			StreamTokenizer st = new StreamTokenizer(fr);
			int type = st.nextToken();

			// Allocate a date object for the license
			// expiration date.
			Date timeStamp = null;

			// Parse the text for a valid timeStamp.
			do
			{
				if (type == StreamTokenizer.TT_WORD)
				{
					if (st.sval.equals(decrypt("")))
					{
						type = st.nextToken();
						if (type == '\"')
							// Try to parse the file input.
							timeStamp = dateFormat.parse(st.sval);
						else throw new Exception(decrypt(""));
					}
				}

				// Must be followed by a valid message digest.
				if (type == marker)
				{	
					st.parseNumbers();

					int i;
					for (i = 0; i < 16; i++)
					{
						if ((type = st.nextToken()) != 
   	          				StreamTokenizer.TT_NUMBER)
   	          				throw new Exception(decrypt(""));
						if ((int) st.nval != (int) originalDigest[i])
							throw new Exception(decrypt(""));
					}

					// Return the acceptable time limit.
					return timeStamp;
				}
	
			} while ((type = st.nextToken()) != StreamTokenizer.TT_EOF);

			fr.close();
		}
		catch (Exception e)
		{
			throw e;
		}

		throw new Exception(decrypt(""));
	}

	static boolean isValid(String sourceFilename, 
						   int startPosition)
						   throws Exception
	{
		Date timeStamp = readStamp(sourceFilename, 
								   startPosition);

		// Test validity against current date/time.
		return new Date().before(timeStamp);
	}

	public static void printBytes(byte[] digest)
	{
		int i;
		for (i = 0; i < digest.length; i++)
			System.out.print(digest[i] + " ");
		System.out.println("");
	}

	public static void main(String[] args)
	{
		try
		{
			String sourceFilename = decrypt("");
			int startPosition = Integer.parseInt(
				new LineNumberReader(
					new InputStreamReader(System.in)).readLine());

			byte[] digest = digestFile(sourceFilename, 
									   startPosition);
			printBytes(digest);
			
			Date timeStamp = readStamp(sourceFilename, 
									   startPosition);
	
			System.out.println(decrypt("") +
								dateFormat.format(timeStamp));
			System.out.println(decrypt("") +
								isValid(sourceFilename, startPosition));
		}
		catch (Exception e)
		{
			System.out.println(decrypt(""));
			System.out.println(e);
		}
	}

	private static String decrypt(String str)
	{
		char[] chars = str.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++)
			chars[i] ^= switch (i % 5)
			{
				case 0 -> 0x0B;
				case 1 -> 0x69;
				case 2 -> 0x29;
				case 3 -> 0x45;
				default -> 0x29;
			};

		return new String(chars);
	}
}
