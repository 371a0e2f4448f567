/*
 * Replays a flow sequence over a start image. For each page in a range, it reads the page image
 * and that page's flow file, then warps the start image and a mask derived from it along the flow.
 * It blends the warped start image into the page under the mask and writes the warped image and
 * the blended image as numbered PPM files. Every page is warped from the unchanged start image and
 * mask, so results never build up from one page to the next.
 */
package unnamed;

import app.Assert;

import app.image.PageRange;

import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.GridOps;
import app.imaging.ImageConverter;
import app.imaging.ShortImage;

import cli.ArgParser;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FlowRunner2{
  public static void main(String arg[]){
	try{
	  final ArgParser p1= new ArgParser(arg);
      p1.parse("- string frames - string flow - string start");
	
      final String imageSet= p1.getString(0);
	  final PageRange pageRange= new PageRange(imageSet);
	  final String dataTag= p1.getString(1);
	  final String startImagePath= p1.getString(2);
      final int pageFirst= pageRange.getFirst();
      final int pageLast= pageRange.getLast();
    
	  final Grid[] baseImage= ImageConverter.readAuto(startImagePath);
	  final Grid[] carriedImage= ImageConverter.createBlanks(decode(""), baseImage);
	  final ShortImage shortSum= new ShortImage(decode(""), baseImage[0].getWidth(), 
													baseImage[0].getHeight());
	  final Grid sumMask= ImageConverter.createBlank(decode(""), shortSum);
	  // The mask source is the start image's channels averaged into one ShortImage and then scaled
	  // by 1.5.
	  GridOps.averageInto(baseImage, shortSum);
      // This is wrapped in one-element arrays because scaleAll and warp take Grid arrays.
      Grid[] summedImage= new Grid[1];
      summedImage[0]= shortSum;
	  ImageConverter.scaleAll(summedImage, 1.5f);
	  final Grid sumMaskArray[]= new Grid[1];
	  sumMaskArray[0]= sumMask;

      final NumberFormat df= new DecimalFormat(decode(""));

      // Both ends of the page range are included.
      for (int i= pageFirst; i <= pageLast; i++){
        final String indexNumber= df.format(i);
	    final Grid[] imageAt= ImageConverter.readAuto(pageRange.pathAt(i));
		final String auxBase= dataTag + "" + indexNumber;
		// The flow file for page i is named from the flow tag, the page number formatted by df and
		// a fixed suffix; index 0 holds the horizontal component and index 1 the vertical one.
		final float[][][] flow2= FlowUtil.readFlow(auxBase + decode(""));
		
		final FloatMatrix dx= new FloatMatrix("", flow2[0]);
		final FloatMatrix dy= new FloatMatrix("", flow2[1]);
		GridOps.warp(baseImage, carriedImage, dx.getData2(), dy.getData2());
		// The mask is warped with the same dx, dy as the image, so it stays aligned with
		// carriedImage for the blend.
		GridOps.warp(summedImage, sumMaskArray, dx.getData2(), dy.getData2());
		// blend in the current image, using the mask
		GridOps.blend(carriedImage, imageAt, sumMaskArray[0], imageAt);

		ImageConverter.writeAuto(carriedImage, "carried" + indexNumber + ".ppm");
		ImageConverter.writeAuto(imageAt, "blended" + indexNumber + ".ppm");
	  }
      System.exit(0);
      return;
	}catch(Exception e){
	  Assert.fatal(e);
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
          key= 49;
          break;
        case 2:
          key= 99;
          break;
        case 3:
          key= 78;
          break;
        default:
          key= 77;
          break;
      }
      chars[i]= (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
