package numeric;

/**
 * Represents a complex grid (size must be power of two!) which can
 * be transformed from and into Fourier space. Most important member
 * function is transform() which switches the domain, but keeps
 * a flag which domain it is in.
 */
public class ComplexGrid
implements Cloneable
{
  private int rows, cols;
  private double[] data;
  private boolean frequencyDomain;
  
  /** Create a complex grid from a functional expression. Indices above
   *  half the size are mapped to negative arguments. */
  public static ComplexGrid fromFunction(RealFunction2D f, int rows, int cols)
  {
    double[] data = new double[2*rows*cols];
    int i = 0;
    for (int x=0; x<rows; x++)
    {
      int vx = x > rows/2 ? x-rows : x;
      for (int y=0; y<cols; y++)
      {
        int vy = y > cols/2 ? y-cols : y;
        data[i++] = f.apply(vy,vx);
        data[i++] = 0;
      }
    }
    return new ComplexGrid(data, rows, cols, true);
  }

  public boolean isFrequencyDomain()
  {
    return frequencyDomain;
  }

  /** Switch domain, i.e. apply forward/inverse Fourier transformation. */
  public void transform()
  {
    int[] nnrs = new int[2];
    nnrs[0] = rows;
    nnrs[1] = cols;
    if (!frequencyDomain)
    {
      fftMultiDim(data, nnrs, 2, -1);
      // the inverse transform yields the function multiplied by rows*cols
      // so divide in order to get the appropriate data
      long n = rows * cols;
      for (int i = 0; i < 2*n; i++)
        data[i] /= n;
    }
    else
    {
      fftMultiDim(data, nnrs, 2, 1);
    }
    frequencyDomain = !frequencyDomain;
  }

  /** Multiply this grid with another one. Both grids should be
   *  in the same domain. Furthermore, the multiplication happens
   *  element-wise, so the sizes must match, too. */
  public void multiply(ComplexGrid cg)
  throws Exception
  {
    if (rows != cg.rows ||
        cols != cg.cols)
      throw new Exception(xorDecode(""));
    if (frequencyDomain != cg.frequencyDomain)
      throw new Exception(xorDecode(""));

    for (int i = 0; i < 2*rows*cols; i+=2)
    {
      double ar = data[i];
      double ai = data[i+1];
      double br = cg.data[i];
      double bi = cg.data[i+1];
      double cr = ar*br - ai*bi;
      double ci = ar*bi + ai*br;
      data[i] = cr;
      data[i+1] = ci;
    }
  }

  /** Takes only the real part of each data in the grid, throws
   *  away the imaginary part! */
  public double[] getReal()
  {
    double[] real = new double[rows*cols];
    for (int i=0; i<real.length; ++i)
      real[i] = data[2*i];
    return real;
  }

  /** Takes only the real part of each data in the grid, throws
   *  away the imaginary part! Result is a rows x cols matrix. */
  public double[][] toRealMatrix()
  {
    double[][] real = new double[rows][];
    int id = 0;
    for (int r=0; r<rows; ++r)
    {
      real[r] = new double[cols];
      for (int c=0; c<cols; ++c)
      {
        real[r][c] = data[2*id];
        id++;
      }
    }
    return real;
  }

  /** Get complex values as matrix. */
  public double[][][] toComplexMatrix()
  {
    double[][][] mat = new double[rows][cols][2];
    int id = 0;
    for (int x=0; x<rows; ++x)
    {
      for (int y=0; y<cols; ++y)
      {
        mat[x][y][0] = data[2*id];
        mat[x][y][1] = data[2*id+1];
        id++;
      }
    }
    return mat;
  }

  /** Gives you a copy of the complex data in the internal format,
   *  alternating between real and imaginary parts. */
  public double[] getData()
  {
    return (double[]) data.clone();
  }

  /** Multiply only the real parts of two complex grids. The sizes
   *  must match. */
  public void multiplyRealParts(ComplexGrid cg)
  throws Exception
  {
    if (rows != cg.rows ||
        cols != cg.cols)
      throw new Exception(xorDecode(""));

    for (int i = 0; i < 2*rows*cols; i+=2)
      data[i] *= cg.data[i];
  }

  /** If the current dimensions are not powers of two they will be
   *  resized to the next power of two. */
  public void resizeToPowerOfTwo()
  {
    int w = nextPowerOfTwo(rows);
    int h = nextPowerOfTwo(cols);
    if (rows != w || cols != h)
  	  try {resize(w, h);}
  	  catch (Exception e)
  	  {
  	  	System.err.println(e);
  	  	System.exit(1);
  	  }
  }

  /** Resize the grid, uses either shrinkSpectrum or expandSpectrum
   *  depending on the domain flag. newRows >= rows and newCols >= cols! */
  public void resize(int newRows, int newCols)
  throws Exception
  {
    if (newRows < rows || newCols < cols)
      throw new Exception(xorDecode(""));
    if (newRows == rows && newCols == cols)
      return;
    if (frequencyDomain)
      shrinkSpectrum(newRows, newCols);
    else
      expandSpectrum(newRows, newCols);
  }

  /** Increase grid size by expanding the old symmetric spectrum,
   *  scaled by the size ratio, and filling the other part with zeros. */
  private final void expandSpectrum(int newRows, int newCols)
  {
    int amp = (newRows/rows)*(newCols/cols);
    double[] data = new double[2*newRows*newCols];
    for (int lt=-newRows/2+1; lt<=newRows/2; lt++)
    {
      int ndx = lt>=0 ? lt : newRows+lt;
      if (lt < -rows/2 || lt > rows/2)
      {  // zero func. all rows
        int pp = ndx*newCols;
        for (int ly=0; ly<newCols; ++ly)
        {
          data[2*(pp+ly)] = 0;
          data[2*(pp+ly)+1] = 0;
        }
        continue;
      }
      if (lt < 0)
        continue; // only positive rows are needed
      int ptr = lt>=0 ? lt : rows+lt;
      int pptr = ndx==0 ? 0 : newRows-ndx;
      for (int ly=-newCols/2+1; ly<=newCols/2; ly++)
      {
        boolean found = false;
        int ndy = ly>=0 ? ly : newCols+ly;
        if (ly < -cols/2 || ly > cols/2)
        { // zero func.
          data[2*(ndx*newCols+ndy)] = 0;
          data[2*(ndx*newCols+ndy)+1] = 0;
          data[2*(pptr*newCols+ndy)] = 0;
          data[2*(pptr*newCols+ndy)+1] = 0;
        }
        else if (ly > -cols/2)
        { // nor. case
          int pi = ly>=0 ? ly : cols+ly;
          double re = this.data[2*(ptr*cols+pi)]*amp;
          double im = this.data[2*(ptr*cols+pi)+1]*amp;
          // border values get half weight, a quarter at the corner
          if (ly == cols/2 || lt == rows/2)
          {
            double f = 0.5;
            if (ly == cols/2 && lt == rows/2)
            {
              f = 0.25;
              found = true;
            }
            re *= f;
            im *= f;
          }
          data[2*(ndx*newCols+ndy)] = re;
          data[2*(ndx*newCols+ndy)+1] = im;
          pi = ndy==0 ? 0 : newCols-ndy;
          data[2*(pptr*newCols+pi)] = re;
          data[2*(pptr*newCols+pi)+1] = -im;
          if (found)
          { // also fill the mirrored positions
            data[2*(pptr*newCols+ndy)] = re;
            data[2*(pptr*newCols+ndy)+1] = im;
            data[2*(ndx*newCols+pi)] = re;
            data[2*(ndx*newCols+pi)+1] = im;
          }
        }
		else if (ly == -cols/2 && lt > 0 && lt < rows/2)
        { // left border odd/imag part
          int ldx = -ly>=0 ? -ly : cols-ly;
          int ldy = -lt>=0 ? -lt : rows-lt;
          double lre = this.data[2*(ldy*cols+ldx)];
          double lim = this.data[2*(ldy*cols+ldx)+1];
          double are = lre*(amp/2.0);
          double aim = lim*(amp/2.0);
          data[2*(ndx*newCols+ndy)] = are;
          data[2*(ndx*newCols+ndy)+1] = -aim; // flip sign, left border
          int pi = ndy==0 ? 0 : newCols-ndy;
          data[2*(pptr*newCols+pi)] = are;
          data[2*(pptr*newCols+pi)+1] = aim;
        }
      }
    }
    this.data = data;
		this.rows = newRows;
		this.cols = newCols;
  } // expandSpectrum

  /** Enlarge the grid by keeping the old values in the upper left
   *  corner and padding the rest with zeros. */
  private final void shrinkSpectrum(int newRows, int newCols)
  {
    double[] ndata = new double[2*newRows*newCols];
    int p = 0, k = 0;
    for (int x=0; x<newRows; ++x)
    {
      if (x >= rows)
      {
        for (int y=0; y<newCols; ++y)
        {
          ndata[2*k+1] = 0;
          ndata[2*(k++)] = 0;
        }
      }
      else
      {
        for (int y=0; y<newCols; ++y)
        {
          if (y >= cols)
          {
            ndata[2*k+1] = 0;
            ndata[2*(k++)] = 0;
          }
          else
          {
            ndata[2*k]   = data[2*p];
            ndata[2*k+1] = data[2*p+1];
            p++;
            k++;
          }
        }
      }
    }
    this.data = ndata;
		this.cols = newCols;
		this.rows = newRows;
  }

  public int getRows() {return rows;}

  public int getCols() {return cols;}

  public int getWidth() {return getRows();}

  public int getHeight() {return getCols();}

  /** Compute next power of two. */
  private static final int nextPowerOfTwo(int min)
  {
    int p = 1;
    while (p < min)
      p *= 2;
    return p;
  }

  /** Calculate a simple forward FFT. Export complex result as array with format
   *  [r0, i0, r1, i1, ...], so the function length doubles! The input holds
   *  rows*cols real values stored row by row. */
  public static double[] forwardReal(double[] data, int rows, int cols)
  {
    double[] cdata = new double[2*rows*cols];
    int k=0;
    for (int y=0; y<rows; ++y)
      for (int x=0; x<cols; ++x)
      {
        cdata[2*k] = data[k];
        cdata[2*k+1] = 0;
        k++;
      }
    int[] dim = new int[2];
    dim[0] = rows;
    dim[1] = cols;
    fftMultiDim(cdata, dim, 2, 1);
    return cdata;
  }

  /** Calculate the inverse of a FFT and return the real parts. The input
   *  data must have [r0, i0, r1, i1, ...] format. The output is scaled by
   *  rows*cols. Transformed data gets destroyed if we work in-place,
   *  else a copy is used. */
  public static double[] inverseReal(double[] data, int rows, int cols, boolean inPlace)
  {
    int[] dim = new int[2];
    dim[0] = rows;
    dim[1] = cols;
    double[] refl = null;
    if (inPlace)
      refl = data;
    else
      refl = (double[]) data.clone();
    fftMultiDim(refl, dim, 2, -1);
    // remove imaginary part
    double[] r = new double[rows*cols];
    for (int i=0; i<r.length; ++i)
      r[i] = refl[2*i];
    return r;
  }

  /** Inverse FFT working on a copy of the data. */
  public static double[] inverseReal(double[] data, int rows, int cols)
  {
    return inverseReal(data, rows, cols, false);
  }

  /** Fourier transform the 2D data (stored row by row), multiply with
   *  kernel and transform back, so result is the convolution of data
   *  and kernel. The input is a real valued array, the output also. */
  public static double[] convolve(double[] data, int rows, int cols,
    RealFunction2D kernel)
  throws Exception
  {
    ComplexGrid cd = new ComplexGrid(data, rows, cols, true);
    ComplexGrid ck = fromFunction(kernel, rows, cols);
    cd.transform();
    ck.transform();
    cd.multiply(ck);
    cd.transform();
    return cd.getReal();
  }

  /** Convolve a real matrix with a given function where both are given
   * in real space, return real domain convolution. */
  public static double[][] convolve2D(double[][] data, RealFunction2D kernel)
  throws Exception
  {
    ComplexGrid cd = new ComplexGrid(data);
    ComplexGrid ck = fromFunction(kernel, cd.getRows(), cd.getCols());
    cd.transform();
    ck.transform();
    cd.multiply(ck);
    cd.transform();
    return cd.toRealMatrix();
  }

  public Object clone()
  {
    return new ComplexGrid(data, rows, cols, frequencyDomain);
  }

  /**
   *  Replaces <i>data</i> by its <i>ndim</i>-dimensional discrete
   *  Fourier transform, if <i>isign</i> is input as 1. <i>nnrs[]</i>
   *  is an array of length <i>ndim</i>, containing the sizes of each
   *  dimension (number of complex values), which <b>MUST</b> be powers of 2.
   *  <i>data</i> is a real array of length twice the product of these
   *  sizes, with real and imaginary parts alternating.
   *  If <i>isign</i> is input as -1, <i>data</i> is replaced by its
   *  inverse transform times the product of the sizes of all dimensions.
   */
  public static void fftMultiDim(double[] data, int[] nnrs, int ndim, int isign)
  {
    int i1, i2, i3, i2rev, i3rev, ip1, ip2, ip3, ifp1, ifp2;
    int ibit, k1, k2, n, nprev, nkeep;
    double tempi, tempr;
    double theta, wi, wpi, wpr, wr, wtemp;

    int ntot = 1;
    for (int idim = 1; idim <= ndim; idim++)
      ntot *= nnrs[idim-1];

    nprev = 1;
    for (int idim = ndim; idim >= 1; idim--)
    {
      n = nnrs[idim-1];
      nkeep = (ntot/(n*nprev));
      ip1 = (nprev << 1);
      ip2 = ip1*n;
      ip3 = ip2*nkeep;
      // bit-reversal reordering
      i2rev = 1;
      for (i2 = 1; i2 <= ip2; i2 += ip1)
      {
        if (i2 < i2rev)
        {
          for (i1 = i2; i1 <= i2 + ip1 - 2; i1 += 2)
            for (i3 = i1; i3 <= ip3; i3 += ip2)
            {
              i3rev = i2rev + i3 - i2;
              swap(data, i3-1, i3rev-1);
              swap(data, i3, i3rev);
            }
        }
        ibit = ip2 >> 1;
        while (ibit >= ip1 && i2rev > ibit)
        {
          i2rev -= ibit;
          ibit >>= 1;
        }
        i2rev += ibit;
      }

      // butterfly passes with trigonometric recurrence
      for (ifp1 = ip1; ifp1 < ip2; ifp1 = ifp2)
      {
        ifp2 = (ifp1<<1);
        theta = isign*6.28318530717959/(ifp2/ip1);
        wtemp = Math.sin(0.5*theta);
        wpr = -2.0*wtemp*wtemp;
        wpi = Math.sin(theta);
        wr = 1.0;
        wi = 0.0;
        for (i3 = 1; i3 <= ifp1; i3 += ip1)
        {
          for (i1 = i3; i1 <= i3 + ip1 - 2; i1 += 2)
            for (i2 = i1; i2 <= ip3; i2 += ifp2)
            {
              k1 = i2;
              k2 = k1 + ifp1;

              tempr = (wr*data[k2-1] - wi*data[k2]);
              tempi = wr*data[k2] + wi*data[k2-1];

              data[k2-1] = (data[k1-1]-tempr);
              data[k2] = (data[k1]-tempi);
              data[k1-1] += tempr;
              data[k1] += tempi;
            }
          wtemp = wr;
          wr = wr*wpr - wi*wpi + wr;
          wi = wi*wpr + wtemp*wpi + wi;
        }
      }
      nprev *= n;
    }
  }

  private static final void swap(double[] data, int i1, int i2)
  {
    double a = data[i1];
    data[i1] = data[i2];
    data[i2] = a;
  }

  /** Demo: transform a small grid and print it before and after resizing. */
  public static void main(String[] s)
  throws Exception
  {
    // generate real f(x, y) = x - 3*y for 8 x 4 data
    int h = 4, w = 8;
    double[][] data = new double[w][h];
    for (int i=0; i<w; ++i)
      for (int j=0; j<h; ++j)
        data[i][j] = i - 3*j;

    ComplexGrid cg = new ComplexGrid(data);
    cg.transform();
    printComplexMatrix(cg.toComplexMatrix());
    cg.resize(2*w, 2*h);
    printComplexMatrix(cg.toComplexMatrix());
  }

  private static final void printMatrix(double[][] data)
  {
    printMatrixStep(data, 1);
  }

  private static final void printMatrixStep(double[][] data, int step)
  {
    int rows = data.length;
    int cols = data[0].length;
    for (int lv=0; lv<rows; lv+=step)
    {
      for (int ph=0; ph<cols; ph+=step)
        System.out.print(toFloat(data[lv][ph])+" ");
      System.out.println();
    }
    System.out.println();
  }

  private static final void printComplexMatrix(double[][][] data)
  {
    printComplexMatrixStep(data, 1);
  }

  private static final void printComplexMatrixStep(double[][][] data, int step)
  {
    int rows = data.length;
    int cols = data[0].length;
    for (int lv=0; lv<rows; lv+=step)
    {
      for (int ph=0; ph<cols; ph+=step)
        System.out.print(""+toFloat(data[lv][ph][0])+
          ""+toFloat(data[lv][ph][1])+xorDecode(""));
      System.out.println();
    }
    System.out.println();
  }

  private static final float toFloat(double x)
  {
    return (float) x;
  }

  /** Build grid from real data (rows*cols values) or from interleaved
   *  complex data. */
  public ComplexGrid(double[] reData, int rows, int cols, boolean frequencyDomain)
  {
    this.rows = rows;
    this.cols = cols;
    this.frequencyDomain = frequencyDomain;
    if (reData.length != this.rows * this.cols)
    {
      data = (double[]) reData.clone();
      return;
    }
    data = new double[2*this.rows*this.cols];
    for (int i=0; i<this.rows*this.cols; ++i)
    {
      data[2*i] = reData[i];
      data[2*i+1] = 0;
    }
  } 

  /** Given a greyscaled/(double valued) matrix, use it as a real matrix in
   * real space and build a on-the-fly-transformable instance of it. */
  public ComplexGrid(double[][] realMatrix)
  {
    this.rows = realMatrix.length;
    this.cols = realMatrix[0].length;
    this.frequencyDomain = true;
    this.data = new double[2*this.rows*this.cols];

    int k=0;
    for (int y=0; y<rows; ++y)
      for (int x=0; x<cols; ++x)
      {
        data[2*k] = realMatrix[y][x];
        data[2*k+1] = 0;
        k++;
      }
  } 

  /** XOR-decodes an obfuscated string literal. */
  private static String xorDecode(String s)
  {
    char[] cs = s.toCharArray();
    int length = cs.length;
    for (int i=0; i<length; ++i)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 115;
          break;
        case 1:
          key = 21;
          break;
        case 2:
          key = 104;
          break;
        case 3:
          key = 30;
          break;
        default:
          key = 101;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs);
  }
}
