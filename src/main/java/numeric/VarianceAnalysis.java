/*
 * Runs a one-way analysis of variance on the static table, treating each row as a treatment and
 * each column as an observation, and prints sums of squares, degrees of freedom, mean squares and
 * the F ratio. covariance builds the column cross-product matrix, optionally centring its input in
 * place and dividing by the row count. projectWithSvd rescales a matrix through the SVD of its
 * transpose and, at debug level above 0, prints covariances before and after via MatrixPrinter and
 * the shared writer.
 */
package numeric;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleSVD;

import app.Assert;

import java.io.PrintWriter;
import java.text.NumberFormat;

/**
 * One-way analysis of variance on a fixed data table, plus covariance
 * and SVD-based decorrelation helpers.
 */
public class VarianceAnalysis {

  static double[][] DATA = {
          {63,53,53,38,9,47,28,19},
          {61,59,55,75,75,63,53,44},
          {38,44,47,38,59,41,75,34},
  };

  static NumberFormat format;

  static {
    format = NumberFormat.getInstance ();
    format.setMaximumFractionDigits (2);
  }
  static PrintWriter out = new PrintWriter(System.out);
  static int debugLevel = 1;

  /**
   * Subtracts each column's mean in place; needs at least one row, each as long as the first.
   */
  public static void centerColumns (double[][] input) {
    int rows = input.length;
    int cols = input[0].length;
    for (int col=0; col<cols; col++) {
      double total = 0;
      for (int row=0; row<rows; row++) {
        total +=input[row][col];
      }
      total /= rows;
      for (int row=0; row<rows; row++) {
        input[row][col]-= total;
      }
    }
  }

  /**
   * Returns XᵀX for the rows-by-cols input, divided by the row count when scale is set;
   * center=true overwrites the caller's array first.
   */
  public static double[][] covariance (double[][] input,
                                       boolean center, boolean scale) {
    if (center) centerColumns (input);
    int rows = input.length;
    int cols = input[0].length;
    double[][] output = new double[cols][cols];
    for (int sample=0; sample<rows; sample++) {
      for (int col=0; col<cols; col++) {
        for (int latentness=0; latentness<cols; latentness++) {
          output[col][latentness] +=
            input[sample][col]*input[sample][latentness];
        }
      }
    }
    if (scale) {
      double factor = 1d/rows;
      for (int col=0; col<cols; col++) {
        for (int latentness=0; latentness<cols; latentness++) {
          output[col][latentness] *= factor;
        }
      }
    }
    return output;
  }

  // decorrelates the columns using the SVD of the transposed input
  static double[][] projectWithSvd (double[][] input) {
    double[][] transposed = DoubleMatrix.transpose (input);
    DoubleSVD svd = new DoubleSVD (transposed);
    double[] scaleFactors = svd.S();
    double[][] varianceByLatentness = svd.U();
    int newDimension = input[0].length;
    // The SVD is taken of the transpose, so U's row count must equal the input's column count.
    Assert.check (newDimension==varianceByLatentness.length);
    double[][] inverseDiagonalMatrix =
      new double[newDimension][newDimension];
    for (int i=0; i<newDimension; i++) {
      inverseDiagonalMatrix[i][i] = 1d/scaleFactors[i];
    }
    if (debugLevel>0) {
      double[][] testCovariance =
        covariance (input, false, false);
      MatrixPrinter.print (
        out, decode(""), testCovariance);
      System.out.println (decode("")+newDimension);
      System.out.println (decode("")+scaleFactors.length);
      System.out.println (decode("")+varianceByLatentness.length+""+varianceByLatentness[0].length);
      MatrixPrinter.print (out, "", scaleFactors);
      MatrixPrinter.print (out, decode(""),
                           inverseDiagonalMatrix);
      MatrixPrinter.print (out, "", varianceByLatentness);
    }
    // This builds U·S⁻¹·Uᵀ; applied to the transpose U·S·Vᵀ it leaves U·Vᵀ, so when U is square
    // and orthogonal the unscaled covariance printed below is the identity.
    double[][] product = DoubleMatrix.multiply (
      inverseDiagonalMatrix,
      DoubleMatrix.transpose (varianceByLatentness));
    double[][] varianceWeighting =
      DoubleMatrix.multiply (varianceByLatentness, product);
    double[][] decorrelated = DoubleMatrix.multiply (varianceWeighting, transposed);

    decorrelated = DoubleMatrix.transpose (decorrelated);

    if (debugLevel>0) {
      System.out.println (decode("")+decorrelated.length+
                          ""+decorrelated[0].length);
      double[][] testCovariance =
        covariance (decorrelated, false, false);
      MatrixPrinter.print (
        out, decode(""), testCovariance);
    }
    return decorrelated;
  }

  /**
   * Uses the correction-factor method: CF is the grand total squared over the point count, SST is
   * the sum of squares minus CF, SSTR is the sum of squared row totals over the row length minus
   * CF, and SSE is their difference.
   */
  public static void runAnalysis () {
    int rows = DATA.length;
    int cols = DATA[0].length;
    System.out.println (decode("")+rows+decode("")+cols);
    double trTotal = 0d;
    double groupScoreSquares = 0d;
    double[] trSums = new double[rows];
    int totalDataPoints = rows*cols;
    int errorMarginDFTotal = totalDataPoints-1;
    for (int itemNumber=0; itemNumber<rows; itemNumber++) {
      trSums[itemNumber] = 0d;
    }
    for (int score=0; score<cols; score++) {
      for (int treat=0; treat<(rows); treat++) {
        trSums[treat] += DATA[treat][score];
        trTotal += DATA[treat][score];
        groupScoreSquares += DATA[treat][score]*DATA[treat][score];
      }
    }
    double groups = cols;
    double treats = rows;
    // For the table as given the row totals are 310, 485 and 376, so the grand total is 1171 and
    // the correction factor 1171 squared over 24, about 57135.04.
    double correctionFactor = trTotal*trTotal/(treats*groups);
    double SSTR = -correctionFactor;
    double SST = groupScoreSquares-correctionFactor;

    System.out.print (decode(""));
    for (int treat=0; treat<rows;treat++) {
      // trSums is reused to hold each row total squared over the row length: 12012.5, 29403.125
      // and 17672 here, summing to 59087.625 and giving SSTR of about 1952.58.
      trSums[treat] = (trSums[treat]*trSums[treat])/(groups);
      System.out.print (trSums[treat]+ " ");
      SSTR += trSums[treat];
    }
    System.out.println ("");
    double SSE = SST - SSTR;
    int errorMarginDFItems = rows-1;
    // Degrees of freedom are rows-1 for treatments and rows*(cols-1) for error, 2 and 21 for this
    // table, which with the total's 23 add up.
    int errorMarginDFError = rows*(cols-1);
    double treatVar = SSTR/errorMarginDFItems;
    double wtvar = SSE/errorMarginDFError;
    // F is the treatment mean square over the error mean square, printed without the two-decimal
    // format.
    double F = treatVar/wtvar;
    System.out.println (decode(""));
    System.out.println (decode(""));
    System.out.println (decode(""));
    System.out.println (decode("")+format.format (SSTR)+"\t"+format.format (errorMarginDFItems)+"\t"+format.format (treatVar));
    System.out.println (decode("")+format.format (SSE)+"\t"+format.format (errorMarginDFError)+"\t"+format.format (wtvar));
    System.out.println (decode("")+format.format (SST)+"\t"+format.format (errorMarginDFTotal)+"\t");
    System.out.println (decode("")+F);

  }


  public static void main (String[] args) {
    runAnalysis ();
  }

  // strings are stored XOR-scrambled with a repeating five-value key
  private static String decode (String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i=0; i<length; i++) {
      int key;
      switch (i%5) {
        case 0:
          key = 104;
          break;
        case 1:
          key = 54;
          break;
        case 2:
          key = 121;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 50;
          break;
      }
      chars[i] = (char)(chars[i]^key);
    }
    return new String(chars);
  }
}
