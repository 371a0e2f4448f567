/*
 * Reads one flow file with FlowUtil.readFlow and writes its two components as separate PGM images:
 * index 0 goes to the prefix plus "_u.pgm" and index 1 to the prefix plus "_v.pgm". An IOException
 * from reading or writing is handed to Assert.fatal.
 */
package unnamed;

import app.Assert;

import app.imaging.FloatGrids;

import java.io.IOException;

public class FlowExporter{

  public static void exportFlow(final String flowPath, final String exportPrefix){
	try{
	  final float[][][] flow= FlowUtil.readFlow(flowPath);
	  final float[][] flowX= flow[0];
	  final float[][] flowY= flow[1];
	  	  
      FloatGrids.exportPgm(flowX, "" + exportPrefix + "_u.pgm");
      FloatGrids.exportPgm(flowY, "" + exportPrefix + "_v.pgm");
      
	}catch(IOException e){
      Assert.fatal(e);
	}
  }

  public static void main(String arg[]){
    // arg[0] is the flow file and arg[1] the output prefix; with fewer than two arguments this
    // throws ArrayIndexOutOfBoundsException before anything is read.
    exportFlow(arg[0], arg[1]);
  }

  // reverses the position-keyed XOR applied to the string constants
  private static String decode(String s){
    final char[] chars= s.toCharArray();
    final int length= chars.length;
    for (int i= 0; i < length; i++){
      final int key;
      switch (i % 5){
        case 0:
          key= 62;
          break;
        case 1:
          key= 96;
          break;
        case 2:
          key= 35;
          break;
        case 3:
          key= 74;
          break;
        default:
          key= 95;
          break;
      }
      chars[i]= (char)(chars[i] ^ key);
    }
    return new String(chars);
  }

}
