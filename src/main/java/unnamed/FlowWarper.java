/*
 * Motion-blurs each page of an image range along its optical flow. main reads the page, makes a
 * blank image of the same shape and reads the page's flow file. It then calls applyFlow, which
 * averages bilinear samples along the segment from each pixel to that pixel plus the scaled flow,
 * and writes the result as a numbered PPM. The scale argument is required, since without it the
 * program exits with status 1, and -negate reverses the flow direction.
 */
package unnamed;

import app.Assert;

import app.image.PageRange;

import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import cli.ArgParser;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FlowWarper{
  public static void main(String arg[]){
	try{
	  final ArgParser p1= new ArgParser(arg);
      p1.parse("-negate flag negate - string frames - string flow - float scale");
	
      final String imageSet= p1.getString(0);
	  final PageRange pageRange= new PageRange(imageSet);
	  final String flowTag= p1.getString(1);
	
      float scale= 1.0f;
      final Float sf= p1.getFloat(2);
      if (sf != null){
		scale= sf;
		System.out.println(decode("") + scale);
	  }else
		System.exit(1); 
      boolean isNegated= false;
      final Boolean bf= p1.findBoolean("-negate");
      if (bf != null)
		isNegated= bf;
      final int pageFirst= pageRange.getFirst();
      final int pageLast= pageRange.getLast();
      final NumberFormat df= new DecimalFormat(decode(""));
	    
      for (int i= pageFirst; i <= pageLast; i++){
	    final Grid[] imageAt= ImageConverter.readAuto(pageRange.pathAt(i));
	    final Grid[] warpedImageAt= ImageConverter.createBlanks(decode(""), imageAt);
		// The flow file is named from the tag, the page number formatted by df and a fixed suffix.
		final float[][][] flow= FlowUtil.readFlow(flowTag + "" + df.format(i) + decode(""));
		final FloatMatrix dx= new FloatMatrix(decode(""), flow[0]);
		final FloatMatrix dy= new FloatMatrix(decode(""), flow[1]);
	    final float[][] u= dx.getData2();
		final float[][] v= dy.getData2();
		applyFlow(imageAt, u, v, scale, isNegated, warpedImageAt);
		final String indexNumber= df.format(i);
		System.out.println(decode("") + i);
		ImageConverter.writeAuto(warpedImageAt, decode("") + indexNumber + ".ppm");
	  }
      System.exit(0);
      return;
   }catch(Exception e){
      Assert.fatal(e);
   }
  }

  static void applyFlow(final Grid[] imageAt, final float[][] u, final float[][] v,
						final float scale, final boolean isReversed, final Grid[] warped){

	// Only the overlap of the flow field and the source image is processed; the output must be at
	// least that large.
	int height= u.length;
	int width= u[0].length;
	if (imageAt[0].getWidth() < width)
	  width= imageAt[0].getWidth();
	if (imageAt[0].getHeight() < height)
	  height= imageAt[0].getHeight();
    Assert.check(warped[0].getWidth() >= width);
    Assert.check(warped[0].getHeight() >= height);
	
	// for each destination pixel:
    int delta1= 0, delta2= 0;
	for (int destY= 0; destY < height; destY++)
	  for (int destX= 0; destX < width; destX++){
	    float deltaX= u[destY][destX];
		float deltaY= v[destY][destX];
		if (isReversed){
	      deltaX= -deltaX;
		  deltaY= -deltaY;
		}
		deltaX *= scale;
		deltaY *= scale;
        float hypotenuse= (float)Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
		// The count is one sample per 2/3 pixel of displacement, and never below one: flow (3, 4)
		// at scale 1 is 5 pixels long, so n = ceil(7.5) = 8 samples at t = 0, 1/7, …, 1, and zero
		// flow gives a single sample at the pixel itself.
		int n= Math.max(1, (int)Math.ceil(1.5f * hypotenuse));
		float r= 0.0f, g= 0.0f, b= 0.0f;
		for (int k= 0; k < n; k++){
		  final float t= ((n > 1) ? ((float)k / (n - 1)) : 0.0f);
	      // source position
	      final float sx= destX + (t * deltaX);
	      final float sy= destY + (t * deltaY);
		  r += ImageConverter.sampleBilinear(imageAt[0], sx, sy);
		  // Images with fewer than three channels leave g and b at 0, so only channel 0 carries
		  // data.
		  if (imageAt.length >= 3){
		    g += ImageConverter.sampleBilinear(imageAt[1], sx, sy);
		    b += ImageConverter.sampleBilinear(imageAt[2], sx, sy);
          }
		}
		r /= n;
		g /= n;
		b /= n;
				
		// The int cast truncates the mean toward zero.
		warped[0].setValue(destX, destY, (int)r);
		if (warped.length >= 3){
		    warped[1].setValue(destX, destY, (int)g);
		    warped[2].setValue(destX, destY, (int)b);
        }
      }
   }

  // reverses the position-keyed XOR applied to the string constants
  private static String decode(String s){
    final char[] chars= s.toCharArray();
    final int length= chars.length;
    for (int i= 0; i < length; i++){
      final int key;
      switch (i % 5){
        case 0:
          key= 89;
          break;
        case 1:
          key= 72;
          break;
        case 2:
          key= 2;
          break;
        case 3:
          key= 24;
          break;
        default:
          key= 69;
          break;
      }
      chars[i]= (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
