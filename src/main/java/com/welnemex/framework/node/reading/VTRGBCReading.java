package com.welnemex.framework.node.reading;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.util.Matrix;
import com.welnemex.framework.web.chroma.Lab;
import com.welnemex.framework.web.chroma.LookupTableItem;
import com.welnemex.framework.web.chroma.NeuralNetworkData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * <p>A Class representing a Generic Color Sensor reading and a set of translations derived from it.</p>
 * <p>The reading contains the {@link ChromaModuleInfo} of the sensor that produced it.</p>
 */
public class VTRGBCReading implements TimeStampReading, Serializable, Parcelable
{
	private static final int MINIMUM_LUT_PROXIMITY = 10;
	/**
	 * This is a process-wide cache shared by every reading, keyed by batch ID. A slot holds either
	 * a lookup-table list or a NeuralNetworkData, so whoever reads it must check the type. Putting
	 * the same ID again replaces the earlier entry.
	 */
	private static final SparseArray<Object> BATCH_SPARSE_ARRAY = new SparseArray<>();

	public static boolean batchExists(final int batchID)
	{
		return BATCH_SPARSE_ARRAY.get(batchID) != null;
	}

	public static void putBatch(final int batchID, final ArrayList<LookupTableItem> lutMap)
	{
		BATCH_SPARSE_ARRAY.put(batchID, lutMap);
	}

	public static void putBatch(final int batchID, final NeuralNetworkData neuralNetworkData)
	{
		BATCH_SPARSE_ARRAY.put(batchID, neuralNetworkData);
	}

    /**
     * The result is untyped. It is null when the ID was never stored, otherwise whichever of the
     * two putBatch forms stored it last.
     */
    protected static Object getBatch(final int batchID)
    {
    	return BATCH_SPARSE_ARRAY.get(batchID);
    }

    private VTRGBCReading(Parcel in)
    {
	    // Fields are read in exactly the order writeToParcel wrote them. Each colour array is
	    // pre-sized to 3 because readDoubleArray fills an existing array and fails if the stored
	    // length differs. So all six arrays must hold three values before the reading is
	    // parcelled.
	    mChromaInfo = in.readParcelable(ChromaModuleInfo.class.getClassLoader());
        colorSense = in.readParcelable(ColorSense.class.getClassLoader());

        d65XYZ = new double[3];
		in.readDoubleArray(d65XYZ);

        d65LAB = new double[3];
        in.readDoubleArray(d65LAB);

        d65sRGB = new double[3];
        in.readDoubleArray(d65sRGB);

        d50XYZ = new double[3];
        in.readDoubleArray(d50XYZ);

        d50LAB = new double[3];
        in.readDoubleArray(d50LAB);

        d50sRGB = new double[3];
        in.readDoubleArray(d50sRGB);

        mTimeStamp = new Date(in.readLong());
        timeSource = in.readInt();
    }

	protected VTRGBCReading(Date myTimeStamp, int myTimeStampSource, ColorSense calibrated, ChromaModuleInfo modelInfo)
    {
		this.mTimeStamp = myTimeStamp;
		this.timeSource = myTimeStampSource;
        this.colorSense = calibrated;
	    this.mChromaInfo = modelInfo;
    }

    @Override
    public Date getTimeStamp()
    {
	    return mTimeStamp;
    }

    @Override
    public int getTimeStampSource()
    {
	    return timeSource;
    }

    public final synchronized ColorSense getColorSense()
    { return colorSense; }


	public final double getD65X()
	{ return d65XYZ[0]; }

	public final double getD65Y()
	{ return d65XYZ[1]; }

	public final double getD65Z()
	{ return d65XYZ[2]; }

	public final double getD65L()
	{ return d65LAB[0]; }

	public final double getD65a()
	{ return d65LAB[1]; }

	public final double getD65b()
	{ return d65LAB[2]; }

	public final double getD65srgbR()
	{ return d65sRGB[0]; }

	public final double getD65srgbG()
	{ return d65sRGB[1]; }

	public final double getD65srgbB()
	{ return d65sRGB[2]; }

	public final double getD50X()
	{ return d50XYZ[0]; }

	public final double getD50Y()
	{ return d50XYZ[1]; }

	public final double getD50Z()
	{ return d50XYZ[2]; }

	public final double getD50L()
	{ return d50LAB[0]; }

	public final double getD50a()
	{ return d50LAB[1]; }

	public final double getD50b()
	{ return d50LAB[2]; }

	public final double getD50srgbR()
	{ return d50sRGB[0]; }

	public final double getD50srgbG()
	{ return d50sRGB[1]; }

	public final double getD50srgbB()
	{ return d50sRGB[2]; }


    /*
      Factory uses the modelInfo to produce the correct reading subclass.
      Size of the color set is also used to tell the models apart.
      Returns null if no model matches.
    */
	public static synchronized VTRGBCReading initWithClear(Date timeStamp, int timeSource, ColorSense colorSense, ChromaModuleInfo modelInfo)
	{
		VTRGBCReading reading = null;
		// The model is compared through the text of its float value, so 2.1f must print exactly as
		// "2.1". The checks run in a fixed order: model "1.0" wins first, then colour-set sizes
		// 52/53 and 98 win regardless of model, and only then are the size-and-model and
		// model-only cases tried. Reordering them changes which subclass a module gets.
		String model = Float.valueOf(modelInfo.getModel()).toString();
		int colorSetSize = modelInfo.getCalibrationList().size();

		if (model.equals( "1.0" ))
			reading = new ChromaReading.Chroma10Reading(timeStamp , timeSource , colorSense , modelInfo);
		else
		if (colorSetSize == 52 || colorSetSize == 53)
				reading = new ChromaReading.Chroma11Reading(timeStamp , timeSource , colorSense , modelInfo);
		else
			if (colorSetSize == 98)
				reading = new ChromaReading.Chroma20Reading(timeStamp , timeSource , colorSense , modelInfo);
			else
				if ((colorSetSize == 26) && model.equals( "2.1" ))
					reading = new ChromaReading.Chroma21Reading( timeStamp , timeSource , colorSense , modelInfo );
				else
					if (model.equals( "3.0" ))
						reading = new ChromaReading.Chroma30Reading(timeStamp , timeSource , colorSense , modelInfo);
					else
						System.out.print("Cannot create Color Reading");

		// This is null when nothing matched; a message is printed, but no exception is thrown.
		return reading;
	}



	/**
	 * Converts a sense reading to Chroma XYZ using the given matrix.
	 *
	 * @param senseInLocalIlluminate   The sense reading
	 * @param referenceMatrix        A matrix converting the non linear sense to XYZ
	 * @return A 3-element XYZ vector
	 */
	protected double[] sense2ChromaXYZ(ColorSense senseInLocalIlluminate, double[][] referenceMatrix)
	{
		// This relies on chromasWhiteSense already being filled from calibration; until then it
		// holds zeros.
		double[] nonLinearSense = senseToNLSense(senseInLocalIlluminate,chromasWhiteSense);
		return Matrix.multiply(referenceMatrix, nonLinearSense);
	}

	/**
	 * Normalizes the sense against the white sense and applies the non linear correction.
	 *
	 * @param rawSense a calibrated sense determined by the sensor
	 * @param whiteSense RGB reference
	 * @return A 3-element normalized Sense Vector
	 */
	protected double[] senseToNLSense(ColorSense rawSense, double[] whiteSense)
	{


		// The same percentage-of-white normalisation used for calibration rows. The sense values
		// pass through float, so precision is that of a float.
		double[] AWB = {  100.0 * rawSense.getSenseRed().floatValue() / whiteSense[0],
						100.0 * rawSense.getSenseGreen().floatValue() / whiteSense[1],
						100.0 * rawSense.getSenseBlue().floatValue() / whiteSense[2]};

		double rr = 0.0015;
		double bb = 0.0016;
		double rg = -0.0007;
		double bg = -0.0012;

		return new double[]{ AWB[0] - AWB[0] * rr * AWB[0] - AWB[0] * rg * AWB[1],
						   AWB[1],
						   AWB[2] - AWB[2] * bb * AWB[2] - AWB[1] * bg * AWB[0] };
	}


	/**
	 * Chromatic adaptation (Bradford) of the Chroma tri stimulus from the Chroma reference light to D65 or D50.
	 *
	 * @param cX Tri stimulus x
	 * @param cY Tri stimulus y
	 * @param cZ Tri stimulus z
	 * @param isD65 If true, adapt to D65. Otherwise D50
	 * @return D50 or D65 XYZ
	 */
	protected double[] chroma2newLight( double cX, double cY, double cZ, boolean isD65 )
	{
		double[] destRefWhite;
		if (isD65)
			destRefWhite = new double[]{0.95047, 1.000, 1.08883};   // D65 ref white
		else
			destRefWhite = new double[]{0.96422, 1.000, 0.82521};   //D50 ref white

		double[] chromaRefLight = getChromaReferenceLight();

		double[][] macBeth =
				new double[][]{        {0.8951,  0.2664, -0.1614},
						{-0.7502,  1.7135,  0.0367},
						{0.0389, -0.0685,  1.0296}};
		double[][] macBeth_inverse =
				new double[][]{        {0.9869929, -0.1470543, 0.1599627},
						{0.4323053, 0.5183603, 0.0492912},
						{-0.0085287, 0.0400428, 0.9684867}};
		// Both whites are taken into cone space. The diagonal matrix scales each cone response by
		// the ratio destination/source, and the result is taken back out. When the source white
		// equals the destination, the ratios are 1 and M is close to the identity.
		double[] rogammabetaSrc = Matrix.multiply(macBeth, chromaRefLight);	// source white in cone response space
		double[] rogammabetaDest = Matrix.multiply(macBeth, destRefWhite);	// destination white in cone response space
		double[][] chromatic_adaptation_diagnol_matrix =
							{{rogammabetaDest[0] / rogammabetaSrc[0], 0, 0},
							{0, rogammabetaDest[1] / rogammabetaSrc[1], 0},
							{0, 0, rogammabetaDest[2] / rogammabetaSrc[2]}};

		double[][] leftM = Matrix.multiply(macBeth_inverse, chromatic_adaptation_diagnol_matrix);
		double[][] M = Matrix.multiply(leftM, macBeth);

		double[] SenseTriStims = new double[]{ cX, cY, cZ };

		return Matrix.multiply(M, SenseTriStims);
	 }

	/**
	 * Normalizes the calibration readings against the white entry (index 18) and applies the non linear correction.
	 *
	 * @param cal_readings calibration readings, one row per color of the set
	 * @return the non linear sense, one row per color of the set
	 */
	protected double[][] nonLinearSenseToXYZ( double[][] cal_readings, double[][] referenceXYZChromaLight)
	{
		double[][] sense_value_matrix_transpose = cal_readings;

		double[][] AWB = new double[getColorSetSize()][3];
		double[][] AWB_T = new double[getColorSetSize()][3];

		// Row 18 of the calibration set is taken as the white reference and stored in the field.
		// This call must run before sense2ChromaXYZ, which normalises against that field. The
		// array must therefore have at least 19 rows and at least getColorSetSize() rows.
		chromasWhiteSense = new double[]{sense_value_matrix_transpose[18][0], sense_value_matrix_transpose[18][1], sense_value_matrix_transpose[18][2]};

		// Normalize to [%] percentage
		for (int i = 0; i < getColorSetSize(); i++)
		{
			// Each channel becomes a percentage of white. For example, a red of 250 against a
			// white red of 500 gives 50.0. A zero white channel gives infinity or NaN.
			AWB[i][0] = 100.0 * sense_value_matrix_transpose[i][0] / chromasWhiteSense[0];
			AWB[i][1] = 100.0 * sense_value_matrix_transpose[i][1] / chromasWhiteSense[1];
			AWB[i][2] = 100.0 * sense_value_matrix_transpose[i][2] / chromasWhiteSense[2];
		}

		double rr = 0.0015;
		double bb = 0.0016;

		double rg = -0.0007;
		double bg = -0.0012;

		// Non linear correction
		for (int i = 0; i < getColorSetSize(); i++)
		{
			AWB_T[i][0] = AWB[i][0] - AWB[i][0] * rr * AWB[i][0] - AWB[i][0] * rg * AWB[i][1];
			// Green is left unchanged. Red and blue are corrected using their own square and a
			// cross term with the other channels, with the same coefficients as senseToNLSense so
			// calibration and live readings match.
			AWB_T[i][1] = AWB[i][1];
			AWB_T[i][2] = AWB[i][2] - AWB[i][2] * bb * AWB[i][2] - AWB[i][1] * bg * AWB[i][0];
		}

		return AWB_T;
	}

	public static double[] applyNeuralNetwork( NeuralNetworkData neuralNetworkData, double[] vLab)
	{
		// Preconditioning for use with the trained network model
		vLab[0] /= 100.0;
		// This mutates the caller's array in place. L maps 0–100 to 0–1, and a and b map -128..128
		// to 0..1. For example, Lab (50, 0, -64) becomes (0.5, 0.5, 0.25).
		vLab[1] += 128.0;    // [0,256]
		vLab[2] += 128.0;
		vLab[1] /= 256.0;   // [0, 1]
		vLab[2] /= 256.0;

		return neuralNetworkData.predict(vLab);
	}

	protected static double[] applyLookupTable( ArrayList<LookupTableItem> lookupTable, double[] vLab)
	{
		double ll, aa, bb;

		// Find the nearest lookup table entries...
		double[] bestDeltaEs = new double[5];
		int[] bestDeltaEsIndeces = new int[5];

		searchLUT_DeltaEs(vLab, bestDeltaEs, bestDeltaEsIndeces, lookupTable);

		/*
		dEs[0] < 0.5		: extremely close match, use its deltas
		0.5 < dEs[..] < 10  : inverse distance weighting of the five nearest entries
		dEs[0] > 10		 : too far away, keep the input unchanged
		 */

		if (bestDeltaEs[0] < 0.5)
		{
			int bestFitIndex = bestDeltaEsIndeces[0];
			LookupTableItem luti = lookupTable.get(bestFitIndex);

			// Lookup-table deltas are subtracted, so they store measured minus corrected.
			ll = vLab[0] - luti.getDeltaL().floatValue();
			aa = vLab[1] - luti.getDeltaA().floatValue();
			bb = vLab[2] - luti.getDeltaB().floatValue();
		}
		else
			if (bestDeltaEs[0] > MINIMUM_LUT_PROXIMITY)
			{
				ll = vLab[0];
				aa = vLab[1];
				bb = vLab[2];
			}
			else
				{
					LookupTableItem lut1 = lookupTable.get(bestDeltaEsIndeces[0]);
					LookupTableItem lut2 = lookupTable.get(bestDeltaEsIndeces[1]);
					LookupTableItem lut3 = lookupTable.get(bestDeltaEsIndeces[2]);
					LookupTableItem lut4 = lookupTable.get(bestDeltaEsIndeces[3]);
					LookupTableItem lut5 = lookupTable.get(bestDeltaEsIndeces[4]);

					// These are inverse-distance weights. For example, distances 1 and 2 give
					// weights 1 and 0.5, so the first entry's delta counts twice as much. Unfilled
					// slots (distance 100, index 0) still add a weight of 0.01 from table row 0.
					double weight1 = 1.0 / bestDeltaEs[0];
					double weight2 = 1.0 / bestDeltaEs[1];
					double weight3 = 1.0 / bestDeltaEs[2];
					double weight4 = 1.0 / bestDeltaEs[3];
					double weight5 = 1.0 / bestDeltaEs[4];
					double denom = weight1 + weight2 + weight3 + weight4 + weight5;

					double deltaAverage = (lut1.getDeltaL().floatValue() * weight1 + lut2.getDeltaL().floatValue() * weight2 + lut3.getDeltaL().floatValue() * weight3 + lut4.getDeltaL().floatValue() * weight4 + lut5.getDeltaL().floatValue() * weight5) / denom;
					double deltaAverageA = (lut1.getDeltaA().floatValue() * weight1 + lut2.getDeltaA().floatValue() * weight2 + lut3.getDeltaA().floatValue() * weight3 + lut4.getDeltaA().floatValue() * weight4 + lut5.getDeltaA().floatValue() * weight5) / denom;
					double deltaAverageB = (lut1.getDeltaB().floatValue() * weight1 + lut2.getDeltaB().floatValue() * weight2 + lut3.getDeltaB().floatValue() * weight3 + lut4.getDeltaB().floatValue() * weight4 + lut5.getDeltaB().floatValue() * weight5) / denom;

					ll = vLab[0] - deltaAverage;
					aa = vLab[1] - deltaAverageA;
					bb = vLab[2] - deltaAverageB;
				}


    	double[] result = new double[3];

		result[0] = ll;
    	result[1] = aa;
    	result[2] = bb;
	    return result;
	}

	private static void searchLUT_DeltaEs(double[] vlab, double[] dEs, int[] indeces, ArrayList<LookupTableItem> lookupTable)
	{
		// Entries start at 100, so a table row whose distance is 100 or more is never recorded.
		// With fewer than five qualifying rows, the remaining slots keep distance 100 and index 0.
		// With an empty table, dEs[0] stays 100.
		double[] bestDeltaEs = { 100, 100, 100, 100, 100 };    // Init to silly values
		int[]    bestDeltaEsIndeces = new int[5];
		int      j                  = 0;

		for (LookupTableItem rowItem : lookupTable)
		{
			double          temp = deltaE2000(vlab[0], vlab[1], vlab[2],
					rowItem.getL().floatValue(), rowItem.getA().floatValue(), rowItem.getB().floatValue());
			// The five best distances are kept in ascending order. A new value is inserted at its
			// rank and the larger ones are shifted down. Comparisons are strict, so on a tie the
			// earlier table row keeps its place.
			if (temp < bestDeltaEs[0])
			{
				// update the other numbers down the line ...
				bestDeltaEs[4] = bestDeltaEs[3];
				bestDeltaEs[3] = bestDeltaEs[2];
				bestDeltaEs[2] = bestDeltaEs[1];
				bestDeltaEs[1] = bestDeltaEs[0];
				bestDeltaEs[0] = temp;

				bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
				bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
				bestDeltaEsIndeces[2] = bestDeltaEsIndeces[1];
				bestDeltaEsIndeces[1] = bestDeltaEsIndeces[0];
				bestDeltaEsIndeces[0] = j;
			}
			else
				if (temp < bestDeltaEs[1])
				{
					bestDeltaEs[4] = bestDeltaEs[3];
					bestDeltaEs[3] = bestDeltaEs[2];
					bestDeltaEs[2] = bestDeltaEs[1];
					bestDeltaEs[1] = temp;

					bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
					bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
					bestDeltaEsIndeces[2] = bestDeltaEsIndeces[1];
					bestDeltaEsIndeces[1] = j;
				}
				else
					if (temp < bestDeltaEs[2])
					{
						bestDeltaEs[4] = bestDeltaEs[3];
						bestDeltaEs[3] = bestDeltaEs[2];
						bestDeltaEs[2] = temp;

						bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
						bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
						bestDeltaEsIndeces[2] = j;
					}
					else
						if (temp < bestDeltaEs[3])
						{
							bestDeltaEs[4] = bestDeltaEs[3];
							bestDeltaEs[3] = temp;

							bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
							bestDeltaEsIndeces[3] = j;
						}
						else
							if (temp < bestDeltaEs[4])
							{
								bestDeltaEs[4] = temp;

								bestDeltaEsIndeces[4] = j;
							}
			j++;
		}

		for (int k = 0; k < 5; k++)
		{
			dEs[k] = bestDeltaEs[k];
			indeces[k] = bestDeltaEsIndeces[k];
		}
	}

	/**
	 * Lightness, chroma and hue differences (CMC style weighting) between two readings, using D65 Lab.
	 */
    public double[] calculateDeltaLCH(final VTRGBCReading REFERENCE_READING, VTRGBCReading SAMPLE_READING)
    {
	    double L1 = REFERENCE_READING.getD65L(); double L2 = SAMPLE_READING.getD65L();
	    double a1 = REFERENCE_READING.getD65a(); double a2 = SAMPLE_READING.getD65a();
	    double b1 = REFERENCE_READING.getD65b(); double b2 = SAMPLE_READING.getD65b();
	    double C1 = Math.sqrt(Math.pow(a1, 2.0) + Math.pow(b1, 2.0));
	    double C2 = Math.sqrt(Math.pow(a2, 2.0) + Math.pow(b2, 2.0));

	    double deltaL = -L1 + L2;
	    double deltaa = -a1 + a2;
	    double deltab = -b1 + b2;
	    double deltaC = -C1 + C2;
	    double deltaH = Math.sqrt(Math.max(0, Math.pow(deltaa, 2) + Math.pow(deltab, 2) - Math.pow(deltaC, 2)));
	    double[] deltaLCH = new double[3];

	    double SL, SC, SH, F, T, H1;

	    // Hue is folded into [0, 360) because the T ranges below are in those degrees. The weights
	    // SL, SC, SH and F all come from the reference reading only.
	    H1 = Math.toDegrees(Math.atan2(b1, a1));
	    if (H1 < 0) H1 += 360;
	    else if (H1 >= 360) H1 -= 360;


	        // Below L = 16 the lightness weight is a constant, 0.511. Above it, the weight grows
	        // with L.
	        if (L1 < 16)
	            SL = 0.511;
	        else
	            SL = 0.040975 * L1 / (1.0 + 0.01765 * L1);

	        SC = 0.0638 * C1 / (1.0 + 0.0131 * C1) + 0.638;

	        if ((H1 >= 164) && (H1 <= 345))
	            T = 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(168 + H1)));
	        else
	            T = 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(35 + H1)));

	        F = Math.sqrt(Math.pow(C1, 4) / (Math.pow(C1, 4) + 1900));

	        SH = SC * (F * T + 1 - F);

	    /* Calculate l:c:h */

	    deltaLCH[0] = deltaL / (1.0 * SL);
	    deltaLCH[1] = deltaC / (1.0 * SC);

	    double h1, h2;
	    h1 = Math.toDegrees(Math.atan2(b1, a1));
	    h2 = Math.toDegrees(Math.atan2(b2, a2));

	    // The hue term takes its sign from the shorter turn from the reference hue to the sample's,
	    // so hues either side of the atan2 break at 180 degrees compare across it.
	    if (Math.sin(Math.toRadians(h2 - h1)) < 0)
	        deltaLCH[2] = -deltaH / SH;
	    else
	        deltaLCH[2] = deltaH / SH;

	    return deltaLCH;
    }


	/* CIEDE2000 difference between the D50 Lab of a reading and a reference Lab. */
	public static double deltaE2000(VTRGBCReading REFERENCE_READING, Lab lab)
    {
	    return deltaE2000(
	        REFERENCE_READING.getD50L(),
	        REFERENCE_READING.getD50a(),
	        REFERENCE_READING.getD50b(),
	        lab.getD50L(),
	        lab.getD50a().doubleValue(),
	        lab.getD50b().doubleValue()
	    );
    }


	/**
	 * CIEDE2000 color difference with kL = kC = kH = 1.
	 */
    public static double deltaE2000( double D50_L, double D50_a, double D50_b, double D50_ReferenceL, double D50_Referencea, double D50_Referenceb)
    {
	    double avg_lp = (D50_L + D50_ReferenceL) / 2.0;

	    double c1 = Math.sqrt(Math.pow(D50_a, 2) + Math.pow(D50_b, 2));
	    double c2 = Math.sqrt(Math.pow(D50_Referencea, 2) + Math.pow(D50_Referenceb, 2));
	    double avg_c = (c1 + c2) / 2.0;

	    // g raises a* for low-chroma colours. At an average chroma of 25, the fraction is
	    // sqrt(0.5), so g is about 0.146.
	    double g = (1.0 - Math.sqrt(Math.pow(avg_c, 7.0) / (Math.pow(avg_c, 7.0) + Math.pow(25.0, 7.0)))) / 2.0;

	    double a1p = D50_a * (1 + g);
	    double a2p = D50_Referencea * (1 + g);

	    double c1p = Math.sqrt(Math.pow(a1p, 2) + Math.pow(D50_b, 2));
	    double c2p = Math.sqrt(Math.pow(a2p, 2) + Math.pow(D50_Referenceb, 2));
	    double avg_cp = (c1p + c2p) / 2.0;

	    double h1p = Math.toDegrees(Math.atan2(D50_b, a1p));
	    if (h1p < 0)
		    h1p += 360;

	    double h2p = Math.toDegrees(Math.atan2(D50_Referenceb, a2p));
	    if (h2p < 0)
		    h2p += 360;

	    double avg_hp = 0;
	    // When the hues are more than 180 degrees apart, their mean is taken the other way around
	    // the circle. For example, 350 and 10 average to 0 (360/2 = 180 would point the opposite
	    // way).
	    if (Math.abs(h1p - h2p) > 180)
		    avg_hp = (h1p + h2p + 360) / 2.0;
	    else
		    avg_hp = (h1p + h2p) / 2.0;

	    double t = 1.0 -
			    0.17 * Math.cos(Math.toRadians(avg_hp - 30.0)) +
			    0.24 * Math.cos(Math.toRadians(2.0 * avg_hp)) +
			    0.32 * Math.cos(Math.toRadians(3.0 * avg_hp + 6.0)) -
			    0.20 * Math.cos(Math.toRadians(4.0 * avg_hp - 63.0));

	    double delta_hp = h2p - h1p;

	    // The hue difference is wrapped into [-180, 180]. For example, h1 = 350 and h2 = 10 give
	    // -340, which becomes +20 because h2 <= h1.
	    if ( Math.abs(delta_hp) > 180 ) {
		    if (h2p <= h1p) {
			    delta_hp += 360;
		    } else {
			    delta_hp -= 360;
		    }
	    }


	    // This is reference minus sample. All terms are squared, and the cross term multiplies two
	    // differences that flip sign together, so swapping the arguments gives the same result.
	    double delta_lp = D50_ReferenceL - D50_L;
	    double delta_cp = c2p - c1p;
	    // The angle is converted to a chord between the two chroma vectors. It is zero when either
	    // chroma is zero.
	    delta_hp = 2.0 * Math.sqrt(c1p * c2p) * Math.sin(Math.toRadians(delta_hp) / 2.0);

	    double s_l = 1 + ((0.015 * Math.pow(avg_lp - 50, 2)) / Math.sqrt(20 + Math.pow((avg_lp - 50), 2)));
	    double s_c = 1 + ((0.045 * avg_cp));
	    double s_h = 1 + ((0.015 * avg_cp) * t);

	    double delta_ro = 30.0 * Math.exp(-(Math.pow((avg_hp - 275) / 25, 2)));
	    double r_c = 2.0 * Math.sqrt((Math.pow(avg_cp, 7.0)) / (Math.pow(avg_cp, 7.0) + Math.pow(25.0, 7.0)));
	    double r_t = -r_c * Math.sin(2.0 * Math.toRadians(delta_ro));

	    double kl = 1.0, kc = 1.0, kh = 1.0;        // parametric weighting factors

	    double delta_e = Math.sqrt(
				    Math.pow((delta_lp / (s_l * kl)), 2) +
				    Math.pow((delta_cp / (s_c * kc)), 2) +
				    Math.pow((delta_hp / (s_h * kh)), 2) +
				    (delta_cp / (s_c * kc)) * r_t * (delta_hp / (s_h * kh))
				);

	    return delta_e;
    }

    public static double calculateDeltaECMC21(double ReferenceL, double Referencea, double Referenceb, double L, double a, double b)
    {
	    return ColorConverter.calculateDeltaECMC( 2, 1, new double[] { ReferenceL, Referencea, Referenceb }, new double[] { L, a, b } );
    }

    public static double calculateDeltaECMC11(double ReferenceL, double Referencea, double Referenceb, double L, double a, double b)
    {
	    return ColorConverter.calculateDeltaECMC( 1, 1, new double[] { ReferenceL, Referencea, Referenceb }, new double[] { L, a, b } );
    }

    public static double calculateDeltaECMC21(VTRGBCReading referenceColor, VTRGBCReading color)
    {
	    // These CMC forms compare the D65 Lab of each reading, while deltaE2000 on readings uses
	    // D50.
	    return ColorConverter.calculateDeltaECMC( 2, 1, referenceColor.d65LAB, color.d65LAB);
    }

    public static double calculateDeltaECMC11(VTRGBCReading referenceColor, VTRGBCReading color)
    {
	    return ColorConverter.calculateDeltaECMC(1, 1, referenceColor.d65LAB, color.d65LAB);
    }


    // Least squares fit of the readings to the reference table: ref * R^T * (R * R^T)^-1
    protected double[][] createSense2XYZMatrix(double[][] xyzReferenceTable, double[][] readings)
	{
		// This solves for a matrix mapping readings to reference XYZ: ref·Rᵀ·(R·Rᵀ)⁻¹. The
		// readings need as many columns as the reference table.
		double[][] readingsT = Matrix.transpose(readings);			// Transpose measurement matrix.
        double[][] refTimesReadingsT = Matrix.multiply(xyzReferenceTable,readingsT);
        double[][] readingsTimesReadingsT = Matrix.multiply(readings, readingsT);
		// The return value is not used; readingsTimesReadingsT itself is multiplied on the next line.
		Matrix.invert(readingsTimesReadingsT);
		return Matrix.multiply(refTimesReadingsT, readingsTimesReadingsT);
	}

	/**
	 * Converts the D50 reference XYZ matrix to the Chroma reference light.
	 *
	 * @param ref_xyz_matrix D50 reference XYZ
	 * @return the reference XYZ under the Chroma reference light
	 */
	protected double[][] updateTriStimulas2ChromaLight(double[][] ref_xyz_matrix)
	{
		double[] inputSourceIlluminate = getChromaReferenceLight();

		final int scanSize = getLinearFitScanSize();

		return ColorConverter.d50XYZ2CustomIlluminate(ref_xyz_matrix, scanSize, inputSourceIlluminate);
	}

	// Overridden by the model specific subclasses
	protected double[] getChromaReferenceLight()
	{
		return new double[] {0.0f, 0.0f, 0.0f};
	}
	
	protected  int getColorSetSize()
	{
		return 0;
	}

	protected int getLinearFitScanSize()
	{
		return 0;
	}

	public ChromaModuleInfo getChromaModuleInfo()
	{
		return mChromaInfo;
	}


	private final ColorSense colorSense;						// The raw color sense
	protected final ChromaModuleInfo mChromaInfo;

	protected double[] chromasWhiteSense = new double[3];		// The sense RGB of the white entry (index 18)

	protected double[] d65XYZ;
	protected double[] d65LAB;
	protected double[] d65sRGB;
	protected double[] d50XYZ;
	protected double[] d50LAB;
	protected double[] d50sRGB;

	private final Date mTimeStamp;
	private final int timeSource;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order here is the read order in the Parcel constructor. Add, remove or reorder
        // fields in both places together, or every later field is read from the wrong offset.
        parcel.writeParcelable(mChromaInfo, flags);
        parcel.writeParcelable(colorSense, flags);
        parcel.writeDoubleArray(d65XYZ);
        parcel.writeDoubleArray(d65LAB);
        parcel.writeDoubleArray(d65sRGB);
        parcel.writeDoubleArray(d50XYZ);
        parcel.writeDoubleArray(d50LAB);
        parcel.writeDoubleArray(d50sRGB);
        // The timestamp must not be null here: it is written as epoch milliseconds, and the Parcel
        // constructor rebuilds a Date from that long.
        parcel.writeLong(mTimeStamp.getTime());
        parcel.writeInt(timeSource);
    }

	public static final Parcelable.Creator<VTRGBCReading> CREATOR = new Parcelable.Creator<VTRGBCReading>()
	{
		@Override
		public VTRGBCReading createFromParcel( Parcel parcel )
		{
			return new VTRGBCReading( parcel );
		}

		@Override
		public VTRGBCReading[] newArray(int size)
		{
			return new VTRGBCReading[size];
		}
	};
}
