package noise;

/*==============================================================
   Service interface for obtaining noise values.
 ===============================================================*/

public interface NoiseSource {
	
	public float sample(float[] point) ;   
   public float sample(float x, float y, float z) ;
	}
