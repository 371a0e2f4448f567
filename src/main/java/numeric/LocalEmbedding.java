/*
 * Samples 400 points on a patch of the unit sphere, finds each point's three nearest neighbours
 * and solves for weights that rebuild the point from them, then uses an SVD of the resulting
 * weight matrix to give every point 2-D coordinates. Data flows from main through nearestNeighbors
 * (ranked by euclideanDistance) into reconstructWeights (built on dotProduct and a matrix
 * inverse), then into the SVD. The input points go to data.txt and the embedding to embedding.txt,
 * both written through saveMatrix and saveRows.
 */
package numeric;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleSVD;
import VisualNumerics.math.MathException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class LocalEmbedding {

    public static void main(String[] args) throws MathException {
        int phiSteps = 20;
        int thetaSteps = 20;
        // 20 phi steps by 20 theta steps gives 400 points, and each row of data holds one point's
        // x, y, z.
        int totalData = phiSteps * thetaSteps;

        double[][] data = new double[totalData][3];

        //create sphere
        Random rand = new Random();

        int dataCounter = 0;
        for (int currentPhiStep = 0; currentPhiStep < phiSteps; currentPhiStep++) {

            double currentPhiPercent = (double) currentPhiStep / phiSteps;

            //polar angle, offset by 0.5 so it spans [pi/4, 3pi/4)
            double phi = (Math.PI / 2) * (1 + currentPhiPercent - .50);
            double phiFraction = currentPhiPercent;

            for (int currentThetaStep = 0; currentThetaStep < thetaSteps; currentThetaStep++) {

                double currentThetaPercent = (double) currentThetaStep / thetaSteps;
                double theta = 4.71238898038469 * (currentThetaPercent - 0.5);
                // The azimuth spans a quarter turn. Step 0 gives d = -pi/4 and step 19 gives d =
                // (pi/2)(0.45), so the patch does not wrap around.
                double d = (Math.PI / 2) * (currentThetaPercent - 0.5);

                //convert spherical to cartesian 
                data[dataCounter][0] = Math.cos(d) * Math.sin(phi);
                data[dataCounter][1] = Math.sin(d) * Math.sin(phi);
                data[dataCounter][2] = Math.cos(phi);

                dataCounter++;
            }
        }
        saveMatrix(data, "data.txt");

        //calc weights
        double[][] weights = new double[totalData][totalData];
        //calculate the k nearest neighbors for each
        int k = 3;

        System.out.println(decodeString(""));
        for (int dataPointIndex = 0; dataPointIndex < weights.length; dataPointIndex++) {
            if (dataPointIndex % 50 == 0) {
                System.out.println(dataPointIndex);
            }

            //get nearest data points 
            int[] nearestNeighbors = nearestNeighbors(data, dataPointIndex, k);

            //reconstruct the data point with theese neighbors
            double[] tempReconstructionWeights = reconstructWeights(data, dataPointIndex, nearestNeighbors);

            //insert into matrix
            for (int i = 0; i < k; i++) {
                // Only the k neighbour columns are set. Every other entry in the row stays 0 from
                // array creation.
                weights[dataPointIndex][nearestNeighbors[i]] = tempReconstructionWeights[i];
            }
            //set self to -1
            weights[dataPointIndex][dataPointIndex] = -1;
        }

        //DEBUG print row 50
        for (int i = 0; i < weights.length; i++) {
            // Index 50 requires at least 51 points.
            System.out.println(weights[50][i]);
        }

        System.out.println(decodeString(""));
        DoubleSVD svd = new DoubleSVD(weights);

        double[] s = svd.S();
        for (int i = 0; i < 10; i++) {
            System.out.println(s[s.length - i - 1]);
        }

        double[][] x = svd.V();
        x = DoubleMatrix.transpose(x);
        double[][] newData = new double[totalData][2];

        for (int row = 0; row < totalData; row++) {
            // The rows of the transposed V are the right singular vectors. The third- and
            // second-to-last become the two output coordinates, and the last one is not used.
            newData[row][0] = x[totalData - 3][row];
            newData[row][1] = x[totalData - 2][row];
        }
        saveMatrix(newData, "embedding.txt");
    }

    public static void saveMatrix(double[][] saveData, String filename) {
        saveRows(saveData, saveData.length, filename);
    }

    public static void saveRows(double[][] saveData, int rows, String filename) {
        try {
            // Only the FileOutputStream constructor can raise the caught exception, because
            // PrintWriter's print methods do not throw IOException.
            PrintWriter myWriter = new PrintWriter(new FileOutputStream(filename));
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < saveData[i].length; j++) {
                    myWriter.print(saveData[i][j] + " ");
                }
                myWriter.println();
            }
            myWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            // An unwritable file ends the whole program with status 1.
            System.exit(1);
        }
    }

    /**
     * Solves for the weights that best reconstruct the given point from its
     * neighbors, under the constraint that the weights sum to 1.
     */
    public static double[] reconstructWeights(double[][] data, int toReconstruct, int[] nearestIndexes) throws MathException {
        double[][] covariance = new double[nearestIndexes.length][nearestIndexes.length];
        for (int j = 0; j < nearestIndexes.length; j++) {
            // The Gram matrix of the neighbour vectors is symmetric, so only the lower triangle is
            // computed and each value is mirrored.
            for (int l = 0; l <= j; l++) {
                covariance[j][l] = dotProduct(data[nearestIndexes[j]], data[nearestIndexes[l]]);
                covariance[l][j] = covariance[j][l];
            }
        }

        double[] p = new double[nearestIndexes.length];

        for (int j = 0; j < nearestIndexes.length; j++) {
            p[j] = dotProduct(data[toReconstruct], data[nearestIndexes[j]]);
        }

        double[][] c = null;
        try {
            // Inversion fails when the neighbour vectors are linearly dependent. The neighbours
            // are printed for inspection, and the exception is then rethrown.
            c = DoubleMatrix.inverse(covariance);
        } catch (MathException ex) {
            for (int i = 0; i < nearestIndexes.length; i++) {
                for (int a = 0; a < data[nearestIndexes[i]].length; a++) {
                    System.out.print(data[nearestIndexes[i]][a] + " ");
                }
                System.out.println();
            }
            throw ex;
        }

        double lastTerm = 0;
        double wiSum = 0;
        // Computes the Lagrange term lambda = (1 - sum(C p)) / sum(C), where C is the inverse Gram
        // matrix. The weights C(p + lambda) then sum to exactly sum(C p) + 1 - sum(C p) = 1.
        for (int l = 0; l < nearestIndexes.length; l++) {
            for (int m = 0; m < nearestIndexes.length; m++) {
                lastTerm -= (p[m] * c[l][m]);
                wiSum += c[l][m];
            }
        }
        lastTerm += 1;
        lastTerm /= wiSum;

        //solve for the weights wi
        double[] weights = new double[nearestIndexes.length];
        for (int i = 0; i < nearestIndexes.length; i++) {
            for (int j = 0; j < nearestIndexes.length; j++) {
                weights[i] += c[i][j] * (p[j] + lastTerm);
            }
        }
        return weights;
    }

    /**
     * Loops over the length of a, so b must be at least that long.
     */
    public static double dotProduct(double[] a, double[] b) {
        double toReturn = 0;
        for (int i = 0; i < a.length; i++) {
            toReturn += a[i] * b[i];
        }
        return toReturn;
    }

    public static int[] nearestNeighbors(double[][] data, int pointIndex, int k) {
        //store index and distance
        ArrayList<WeightedItem> distances = new ArrayList<>();
        double[] currentPoint = data[pointIndex];
        //calculate distance for each
        for (int i = 0; i < data.length; i++) {
            //not the same point
            if (i != pointIndex) {
                // The point itself is left out, so at most data.length - 1 candidates exist and k
                // must not exceed that.
                distances.add(new WeightedItem(i, euclideanDistance(data[i], currentPoint)));
            }
        }
        //sort by distance

        Collections.sort(distances);
        //return top k closest indexes
        int[] toReturn = new int[k];
        for (int i = 0; i < k; i++) {
            toReturn[i] = distances.get(i).item_;
        }
        return toReturn;
    }

    public static double euclideanDistance(double[] i, double[] j) {
        double returnVal = 0;
        for (int k = 0; k < i.length; k++) {
            returnVal += (i[k] - j[k]) * (i[k] - j[k]);
        }
        return Math.sqrt(returnVal);
    }

    /**
     * XORs each character with a five-character key that repeats every five positions.
     */
    private static String decodeString(String encodedString) {
        char key[] = {'b', '\u001F', 'r', 'X', 'c'};
        char[] temp = encodedString.toCharArray();
        for (int i = 0; i < temp.length; i++) {
            temp[i] = ((char) (temp[i] ^ (int) (key[i % 5])));
        }
        return (new String(temp));
    }
}
