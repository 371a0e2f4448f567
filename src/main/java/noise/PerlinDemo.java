package noise;

public class PerlinDemo {

   /*--------------------------------------------------------------
      Sample test to exercise the noise generator. Creates a 
      noise source and then interpolates along a path through 
      the 3d volume.
    --------------------------------------------------------------*/
   
   public static void main(String[] args) {
      final NoiseSource noise = new PerlinNoise() ;
      
      final float max = 5 ;
      final float step = 2 * max / 500 ;
      float x = -max ;
      float y = 0 ;
      float z = 0 ;
      
      while (x < max) {
         float val = noise.sample(x, y, z) ;
	      System.out.println(x + " " + val) ;
	      
	      x += step ;
	      y += step * 0.2f ;
	      z += step * 0.1f ;
      }
   }
}
