/*
 * Computes an in-place radix-2 FFT on complex data split across two float arrays, one for real and
 * one for imaginary parts. fftInPlace first permutes both arrays into bit-reversed order, then
 * combines butterflies whose span doubles each stage; runDemo and benchmark build inputs and call
 * it, and main runs benchmark twice before exiting.
 */
package numeric;

import app.ComplexPrinter;

/**
 * Compute FFT of a complex array given as separate arrays for the
 * real and imaginary parts.
 */
public final
class Fft1D
{
  /** In-place FFT of the complex values (data[k], refl[k]). Both arrays
   *  must hold 2^length entries. */
  static final void fftInPlace(float[] data, float[] refl, int length)
  {
    // length is an exponent, so length 4 gives nn = 16 points.
    int nn = 1 << length;
    int n = nn, nm1 = nn - 1;
    // bit-reversal reordering
    for (int i=1, j=0, m; i<=nm1; ++i)
    {
      m = n >> 1;
      while (j+m > nm1)
        m >>= 1;
      // Yields the bit-reversed partner of i; for n = 4, i = 1, 2, 3 give j = 2, 1, 3, and
      // swapping only when j > i exchanges each pair once.
      j = (j % m) + m;
      if (j > i)
      {
        float tempr = data[i];
        data[i] = data[j];
        data[j] = tempr;
        float tempi = refl[i];
        refl[i] = refl[j];
        refl[j] = tempi;
      }
    }

    int istep;
    for (int mmax = 1; mmax<n; mmax = istep)
    {
      istep = mmax << 1;
      float mm = mmax;
      double theta = Math.PI/mmax;
      double wr = -Math.sin(theta);
      double wpi = 2.0 * Math.sin(0.5 * theta) * Math.sin(0.5 * theta);
      double wpr = -2.0 * wpi;
      float startR = 1.0f;
      float startI = 0.0f;

      for (int m = 1; m<=mmax; ++m)
      {
        // The twiddle angle is -π(m-1)/mmax, taken fresh from cos and sin for each m; each
        // butterfly pairs index i with i + mmax.
        double arg = Math.PI*(1-m)/mm;
        float tempr = (float) Math.cos(arg);
        float tempi = (float) Math.sin(arg);

        for (int i = m-1; i<nn; i+=istep)
        {
          int j = i+mmax;
          float reT = tempr*data[j] - tempi*refl[j];
          float imT = tempr*refl[j] + tempi*data[j];
          data[j] = data[i] - reT;
          refl[j] = refl[i] - imT;
          data[i] += reT;
          refl[i] += imT;
        }
        // recurrence values, computed but not used
        wpi += wpr * tempr;
        float nextR = (float) (tempr + wpi);
        wr += wpr * tempi;
        float nextI = (float) (tempi + wr);
      }
    }
  }

  /** Calculate fft of a damped sine and print the result. */
  public static final void runDemo(String[] s)
  {
    int nn = 16;
    float[] re = new float[nn];
    float[] pree = new float[nn];
    for (int lv=0; lv<nn; ++lv)
    {
      double x = 0.375*lv;
      re[lv] = (float) (Math.exp(-x)*Math.sin(x));
      pree[lv] = 0.0f;
    }
    // Exponent 4 matches the 16 samples.
    Fft1D.fftInPlace(re, pree, 4);
    for (int i=0; i<nn; ++i)
      ComplexPrinter.print(xorDecode(""), i, re[i], pree[i]);
  }

  private static final void benchmark(int times)
  {
    int nn = (int) Math.pow(2,10);
    float[] re = new float[nn];
    float[] pre = new float[nn];
    for (int foo = 0; foo < times; ++foo)
    {
      for (int i=0; i<nn; ++i)
      {
        // The input is reset on every pass because fftInPlace overwrites both arrays.
        re[i] = (float) i/nn;
        pre[i] = (float) foo;
      }
      fftInPlace(re, pre, 10);
    }
    // Bin 0 holds the sum of the inputs, so pre[0] ends near 1024 times the last pass index, e.g.
    // 0 when times is 1.
    System.out.println(pre[0]);
  }

  public static final void main(String[] arg)
  {
    int times = 20000;
    Fft1D.benchmark(1);
    Fft1D.benchmark(times);
    System.exit(0);
  }

  /** XOR-decodes an obfuscated string literal. */
  private static String xorDecode(String s)
  {
    // Each char is XORed with one of five keys chosen by position mod 5, so applying it twice
    // returns the input.
    char[] cs = s.toCharArray();
    int length = cs.length;
    for (int i=0; i<length; ++i)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 25;
          break;
        case 1:
          key = 70;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 73;
          break;
        default:
          key = 32;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs);
  }
}
