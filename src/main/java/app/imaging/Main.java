/*
 * Command-line entry point. It reads a file into a Grid array, runs BeamPropagation.processImage
 * on each grid with one PowerFalloff window, and writes all the grids to the output file. The
 * arguments are the input file, the output file, the word falloff, then radius, exponent and
 * minimum amplitude.
 */
package app.imaging;

import app.Assert;
import numeric.BeamPropagation;
import numeric.MathUtil;

public class Main
{

	static int debugLevel = 1;
	/**
	 * Passed unchanged to every processImage call.
	 */
	public static boolean renderFlag = true;
	
	static void printUsageAndExit()
	{
		System.out.println(Main.decodeString(""));
		System.out.println(Main.decodeString(""));
		System.out.println(Main.decodeString(""));
		System.exit(1);
	}
	
	
	public static void main(String[] args)
	{
		try
		{
			// Only three arguments are checked here. A falloff call that lacks the three numbers
			// throws on args[3] to args[5] and ends in the catch below.
			if (args.length < 3)
				Main.printUsageAndExit();
			
			String inFile = args[0]; // input file name
			String outFile = args[1]; // output file name
			Grid modes[] = null;
			
			PowerFalloff windowFunction = null;
			if (args[2].equals("falloff"))
			{
				float radius = Float.parseFloat(args[3]);
				float exp = Float.parseFloat(args[4]);
				float minAmplitude = Float.parseFloat(args[5]);
				windowFunction = new PowerFalloff(radius, exp, minAmplitude);
			}
			else
				Main.printUsageAndExit();

			modes = ImageConverter.readAuto(inFile);
			
			int maxDim = modes[0].getWidth();
			if (modes[0].getHeight() > maxDim)
				maxDim = modes[0].getHeight();
			// Rounds the larger side of the first grid up with log2Ceil and a shift; the value is
			// only printed.
			maxDim = 1 << MathUtil.log2Ceil(maxDim);
			
			System.out.println(Main.decodeString("") + maxDim);
			
			for (int i = 0; i < modes.length; ++i)
				BeamPropagation.processImage(modes[i], windowFunction, 1.0f, renderFlag);
			
			ImageConverter.writeAuto(modes, outFile);
			System.exit(0);		
		}
		catch (Exception e)
		{
			// Every exception, including a bad number from parseFloat, goes to Assert.fatal.
			Assert.fatal(e);
		}
		
	}

	private static String decodeString(String c) {
		char[] d = c.toCharArray();
		int l = d.length;
		for (int i = 0; i < l; i++) {
			int x=i;
			char y=d[x];
			switch (i % 5) {
			case 0:
				y^='\u0011' ;
				break;
			case 1:
				y^='\u001e' ;
				break;
			case 2:
				y^='\u0017' ;
				break;
			case 3:
				y^='V' ;
				break;
			default:
				y^='9' ;
				break;
			}
			d[x]=y;
		}
		return new String(d);
	}
	
};
