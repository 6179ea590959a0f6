/*
 * Turns one ColorSense reading into D65 and D50 XYZ, Lab and sRGB values, with one nested reading
 * class per module variant. Each variant pairs a fixed table of reference X, Y, Z rows with the
 * module's stored calibration samples. Each constructor runs after the VTRGBCReading super
 * constructor and follows one path: it converts the reference table with
 * updateTriStimulas2ChromaLight, fits a sense-to-XYZ matrix against the calibration samples,
 * applies that matrix to the reading with sense2ChromaXYZ, and moves the result to a target light
 * with chroma2newLight. Four variants then fetch a correction by batch number, apply it in Lab and
 * re-derive every other space from the corrected Lab; Chroma10 has no batch step. getColorSetSize
 * and getLinearFitScanSize set how many table rows feed each fit.
 */
package com.welnemex.framework.node.reading;

import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.util.Matrix;
import com.welnemex.framework.web.chroma.LookupTableItem;
import com.welnemex.framework.web.chroma.NeuralNetworkData;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no state of its own. The abstract class with a private constructor only groups the shared
 * reference table, a debug printer and the nested reading classes, which extend VTRGBCReading
 * rather than this class.
 */
abstract class ChromaReading {
	
	/**
	 * Shared reference table of 51 rows, one X, Y, Z triple per sample. Chroma30 and Chroma21
	 * convert the whole table but keep only the first getColorSetSize() rows, 24, so rows past
	 * that never reach their fits.
	 */
	private static final double[][] mb_xyz_matrix_transpose_D50 =
	{{11.51894282, 10.08020776, 5.089682462},
	{39.17800858, 34.95164406, 19.22835132},
	{16.80443378, 18.35760299, 25.71455509},
	{10.90720554, 13.25097889, 5.292996557},
	{24.1931001, 23.03852718, 33.44348671},
	{30.4231245, 41.78003657, 34.6151516},
	{40.71812502, 31.18203265, 4.994842378},
	{12.32606458, 11.26303272, 29.87982511},
	{29.67187072, 19.37579445, 10.15597368},
	{8.514332615, 6.369015654, 10.77281994},
	{35.36156339, 44.45563913, 8.952278563},
	{48.78505612, 43.57127129, 6.062736731},
	{6.860534965, 5.752016303, 21.38009498},
	{14.9843912, 23.18364776, 7.900405695},
	{21.63152367, 12.56541551, 3.84755573},
	{59.34151594, 59.80668385, 7.195189397},
	{31.07593948, 20.08661574, 23.56484396},
	{13.60876426, 19.30141639, 30.94267261},
	{87.81521398, 91.31354169, 73.97952287},
	{56.5693058, 58.93708333, 48.92754504},
	{34.80768355, 36.32301854, 30.29283658},
	{18.43938034, 19.15409112, 15.91746003},
	{8.466406047, 8.830562171, 7.593425539},
	{2.98973885, 3.105358604, 2.683413995},
	{76.83159563, 78.10983448, 7.688832277},
	{55.28669439, 36.23619274, 5.021565422},
	{53.75794873, 34.42688027, 10.62213306},
	{47.21105409, 28.23449359, 9.082568065},
	{38.58788971, 22.67885889, 16.48930664},
	{43.10896561, 25.49024816, 24.2898359},
	{33.76177463, 21.04618117, 34.09822263},
	{18.7997, 14.5417, 33.5565},
	{9.9098, 7.5373, 29.8374},
	{9.017472949, 7.713993865, 24.29946958},
	{13.96655018, 18.00320937, 41.54258389},
	{14.9457, 28.1233, 23.7431},
	{10.94888015, 11.17880099, 8.397769188},
	{82.32649181, 89.02292611, 33.99603022},
	{71.30404677, 58.74277344, 42.48090712},
	{68.12323768, 54.82437816, 56.51386112},
	{43.5954, 36.632, 55.3807},
	{42.3846, 53.212, 67.5274},
	{46.78441728, 63.89294542, 53.77883758},
	{31.35331756, 32.16618887, 24.86623641},
	{86.48090772, 90.95132827, 59.22606634},
	{86.87744372, 87.90280435, 68.73352631},
	{86.40782756, 86.36923926, 71.10450118},
	{83.49687869, 84.52951121, 70.67712162},
	{78.88768544, 84.78409476, 71.79896606},
	{80.10410579, 86.67451361, 68.40908135},
	{66.27585598, 68.28748926, 52.23268693}};
	
	/**
	 * Private, so no instance is ever made and no class outside this file can extend it.
	 */
	private ChromaReading() {}
	
	/**
	 * Writes each element to standard output as "title [row][column] value", one line per element.
	 * The inner loop uses each row's own length, so ragged arrays print in full; for example,
	 * title "m" with {{1,2}} prints "m [0][0] 1.0" and then "m [0][1] 2.0".
	 */
	private static final void PrintMatrix(String title, double[][] inMatrix){
		for (int m = 0; m < inMatrix.length; m++) {
			for (int n = 0; n < inMatrix[m].length; n++) {
				System.out.println(title +" ["+ m +"]"+"["+ n +"] "+inMatrix[m][n]);	
			}	
		}	
	}
	
	/**
	 * Uses the first 24 rows of the shared table and a NeuralNetworkData payload as its batch
	 * correction.
	 */
	public static class Chroma30Reading extends VTRGBCReading {
		public Chroma30Reading(Date timeStamp, int timeSource, ColorSense sense, ChromaModuleInfo chromaInfo) {
			super(timeStamp, timeSource, sense, chromaInfo);	

			// Converts all 51 shared rows, then copies getColorSetSize() rows by 3 columns from
			// the result, so the reference set lines up with the 24 calibration samples shaped
			// next.
			double[][] ref_xyz_chromaLight_T =
					Matrix.copy(updateTriStimulas2ChromaLight(ChromaReading.mb_xyz_matrix_transpose_D50), getColorSetSize(),3);
			// The literal 24 equals getColorSetSize() here. If the set size changes, both must
			// change together, or the reference and sense matrices will differ in size.
			double[][] sense_value_matrix_transpose =
					Matrix.toMatrix(chromaInfo.getCalibrationList(),24);
			// Both the nonlinear result and the reference are named in the sample-per-row layout
			// and are transposed before createSense2XYZMatrix. In every variant that method takes
			// the reference first and the sense data second.
			double[][] awbnl_T =
					nonLinearSenseToXYZ(sense_value_matrix_transpose,ref_xyz_chromaLight_T);
			double[][] reference_xyz_matrix  = Matrix.transpose(ref_xyz_chromaLight_T);
			double[][] awbnl = Matrix.transpose(awbnl_T);
			// The fitted matrix comes only from calibration data; the live reading enters it for
			// the first time in the next step.
			double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix, awbnl);

			// Entries 0, 1 and 2 of the result are read as X, Y and Z.
			double[] chromaXYZ = sense2ChromaXYZ(sense, nl_sense2xyz);

			// Throughout the file the true flag goes with the d65 fields and false with the d50
			// fields.
			d65XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],true);
			d65LAB  = ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);

			// A batch of 0 skips correction. Otherwise the result of getBatch is cast to
			// NeuralNetworkData, so a payload of any other type makes this cast throw
			// ClassCastException.
			if(chromaInfo.getBatch() != 0) {
				NeuralNetworkData neuralNetwork = (NeuralNetworkData)getBatch(chromaInfo.getBatch());
				if (neuralNetwork!= null) {
					// Correction happens in D65 Lab before any other space is derived, so every
					// field set below reflects it.
					d65LAB = applyNeuralNetwork(neuralNetwork, d65LAB);
				}
			}

			// Rebuilds XYZ from the corrected Lab. Without this step d65XYZ would stay uncorrected
			// while d65LAB is corrected, and the sRGB and D50 values derived from it would be
			// uncorrected too.
			d65XYZ = ColorConverter.d65lab2xyz(d65LAB);
			d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
			// The D50 values come from converting the corrected D65 XYZ, not from a second
			// chroma2newLight call as in Chroma10.
			d50XYZ = ColorConverter.d65Tod50(d65XYZ[0],d65XYZ[1],d65XYZ[2]);
			d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
			d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
		}	
		
		/**
		 * Number of reference rows copied from the converted shared table; it must not exceed the
		 * table's 51 rows.
		 */
		protected int getColorSetSize() {
			return 24;
		}

		/**
		 * Equal to the set size, so the whole set feeds the linear fit.
		 */
		public int getLinearFitScanSize()  {
			return 24;
		}
		
		/**
		 * Returns a new array on each call, so a caller that changes it affects no other reading.
		 */
		protected double[] getChromaReferenceLight() {
			return new double[]{1.007,1,1.075};
		}		
	}
	
	/**
	 * Runs the same pipeline as Chroma30Reading with a different reference light, and uses a
	 * lookup table instead of a neural network as its batch correction.
	 */
	public static class Chroma21Reading extends VTRGBCReading {
		
		public Chroma21Reading(Date timeStamp, int timeSource, ColorSense sense, ChromaModuleInfo chromaInfo) {

			super(timeStamp, timeSource, sense, chromaInfo);
			
			// Same truncation as Chroma30: all 51 rows are converted, then getColorSetSize() rows
			// by 3 columns are kept.
			double[][] ref_xyz_chromaLight_T =
					Matrix.copy(updateTriStimulas2ChromaLight(ChromaReading.mb_xyz_matrix_transpose_D50),getColorSetSize(),3);
			double[][] sense_value_matrix_transpose =
					Matrix.toMatrix(chromaInfo.getCalibrationList(),24);
			double[][] awbnl_T =
					nonLinearSenseToXYZ(sense_value_matrix_transpose,ref_xyz_chromaLight_T);
			double[][] reference_xyz_matrix  = Matrix.transpose(ref_xyz_chromaLight_T);
			double[][] awbnl = Matrix.transpose(awbnl_T);
			double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix, awbnl);

			double[] chromaXYZ = sense2ChromaXYZ(sense, nl_sense2xyz);

			d65XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],true);
			// Lab is computed here so that the batch table can correct it before the other spaces
			// are derived.
			d65LAB  = ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);

			if (chromaInfo.getBatch() != 0) {
				// The cast checks only that the payload is an ArrayList; the element types are not
				// checked at this point.
				ArrayList<LookupTableItem> lookuptable = (ArrayList<LookupTableItem>)getBatch(chromaInfo.getBatch());
				// A null or empty table leaves d65LAB as measured.
				if (lookuptable!= null && lookuptable.size() > 0) {
					d65LAB = applyLookupTable(lookuptable, d65LAB);
				}	
			}

			// Rebuilds XYZ from the possibly corrected Lab, so every later field agrees with
			// d65LAB.
			d65XYZ = ColorConverter.d65lab2xyz(d65LAB);
			d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
			d50XYZ = ColorConverter.d65Tod50(d65XYZ[0],d65XYZ[1],d65XYZ[2]);
			d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
			d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
		}
		/**
		 * 24 samples, matching the literal used when shaping the calibration list.
		 */
		protected int getColorSetSize() {
			return 24;
		}

		public int getLinearFitScanSize() {
			return 24;
		}

		protected double[] getChromaReferenceLight() {
			// Reference light for this variant, with the middle entry at 1 as in every variant
			// here.
			return new double[]{0.98,1,0.93};
		}
	}

	/**
	 * Fits over 96 samples of its own table in a single linear fit. Unlike the other variants it
	 * skips nonLinearSenseToXYZ, and it overrides sense2ChromaXYZ.
	 */
	final public static class Chroma20Reading extends VTRGBCReading {
		/**
		 * Own 96-row reference table, one X, Y, Z triple per sample. Its row count equals
		 * getColorSetSize(), which also shapes the calibration list, so the two stay paired sample
		 * by sample.
		 */
		final static double[][] sg_xyz_transpose_D50 =
				{{13.72463777, 7.354189901, 8.744629501},
				{4.524750466, 3.465697123, 6.017573432},
				{61.28848814, 64.4316365, 61.13700852},
				{8.80153163, 7.04538199, 2.297108294},
				{36.74966303, 32.09339641, 16.82387467},
				{14.15222713, 15.54365916, 23.72148269},
				{7.832627831, 10.18926915, 2.523638501},
				{20.90365959, 19.7558152, 30.39369792},
				{28.10005913, 39.24726562, 32.61336124},
				{68.88017011, 66.34088829, 40.04903261},
				{5.943969981, 3.473950963, 1.953707987},
				{23.28391585, 12.39683684, 7.448299991},
				{35.10855612, 28.96417646, 35.52687995},
				{14.59262861, 12.19857651, 26.20546212},
				{69.73883989, 65.51808525, 53.85170123},
				{38.89405966, 28.95285644, 2.380746389},
				{9.53410947, 8.468429068, 27.42100044},
				{26.44728641, 16.08055694, 7.094038088},
				{5.287440703, 3.327375231, 7.989799421},
				{33.07479883, 41.94067689, 6.320677922},
				{45.50115177, 40.25391584, 3.403722525},
				{65.3760716, 75.74325254, 56.35118802},
				{25.3416297, 12.93159838, 1.511296122},
				{4.757200179, 2.934587349, 3.468742757},
				{10.78516703, 5.718170442, 16.12238494},
				{2.870801889, 2.986562256, 9.810427882},
				{55.41809425, 65.75247348, 55.03072179},
				{4.105858581, 2.830051161, 17.73923758},
				{11.92057277, 20.17100073, 4.9428702},
				{18.66369757, 9.028963471, 1.385619848},
				{57.19053603, 57.69693281, 4.689041516},
				{28.08813498, 16.84173522, 20.66277201},
				{10.90210897, 16.62967795, 28.42177781},
				{65.028112, 65.12867714, 59.64000851},
				{37.68537601, 28.49127073, 21.65442117},
				{21.98573207, 10.98785054, 2.468281857},
				{14.58050791, 17.90444161, 43.21186908},
				{22.94135803, 28.30132955, 44.45085606},
				{70.04421146, 66.30155186, 48.54161751},
				{87.50733475, 91.2673, 74.5949046},
				{53.79912022, 55.6776381, 46.08830685},
				{32.88979945, 34.11026472, 28.34194768},
				{17.48945335, 18.17692578, 14.98786826},
				{8.310117318, 8.629027198, 7.178927923},
				{1.994463511, 2.08752059, 1.837728235},
				{56.03473365, 64.1042145, 61.3367766},
				{38.90005002, 29.49955225, 16.02514259},
				{36.9314905, 20.49291995, 3.549289096},
				{20.72977563, 28.82853074, 40.95758797},
				{1.983210414, 2.974132074, 5.882190188},
				{57.68910725, 64.39305853, 32.05387465},
				{0.710919023, 0.737299602, 0.624322845},
				{6.266261471, 6.512375518, 5.480970249},
				{10.90425485, 11.33556723, 9.464827749},
				{27.42713346, 28.42413594, 23.6759632},
				{46.88606717, 48.53320611, 40.20317141},
				{71.3808383, 74.20652151, 61.72425133},
				{40.36497173, 41.83932432, 34.76914848},
				{45.51433319, 30.4844645, 1.957264622},
				{67.15973376, 58.88801151, 5.306721331},
				{1.533585269, 2.815665162, 3.101689476},
				{26.34988303, 28.88499821, 46.35106749},
				{37.86428328, 30.09952494, 9.594387775},
				{56.97027983, 50.72149844, 26.39625367},
				{35.25758774, 32.31210382, 14.17272881},
				{15.88336137, 13.67967564, 4.515899611},
				{40.24808729, 37.08399558, 21.0245136},
				{18.27689156, 14.21521008, 2.891942936},
				{38.38302186, 32.10552086, 13.99255638},
				{14.42405497, 14.96775427, 12.27145627},
				{39.48602263, 44.28713276, 2.553348933},
				{60.61873183, 59.92976803, 3.991472435},
				{18.13304052, 28.29018291, 30.73225538},
				{10.42197263, 19.10514981, 20.05965367},
				{38.20538867, 33.25890429, 17.66856747},
				{53.89300763, 44.84543079, 22.0951006},
				{36.26667012, 33.25890429, 18.51001141},
				{37.05188151, 33.28373981, 18.73689394},
				{37.43330585, 33.65775763, 18.07105855},
				{10.70888594, 8.961467188, 2.584182069},
				{40.49304498, 35.00171436, 14.93440759},
				{2.958726356, 3.064403202, 2.567763328},
				{30.28238497, 30.43763137, 4.806081455},
				{36.55411543, 43.24360596, 4.344974205},
				{3.338366261, 3.356892098, 1.785159931},
				{18.9336063, 28.85110889, 14.25849229},
				{9.755748862, 18.75557013, 10.2727134},
				{2.328142545, 3.607800298, 2.265731841},
				{17.53891302, 28.13443707, 18.99061724},
				{21.08886733, 29.00948608, 7.74669967},
				{10.66354779, 19.37233077, 3.741117988},
				{17.16628402, 29.81007131, 6.630693302},
				{33.36342804, 29.78699553, 5.865914996},
				{25.72737967, 30.1576396, 5.028171817},
				{33.57270405, 43.58465009, 4.885266631},
				{3.854243407, 3.066936464, 0.99511806}};
				
		protected Chroma20Reading(Date timeStamp, int timeSource, ColorSense sense, ChromaModuleInfo chromaInfo) {
			super(timeStamp, timeSource, sense, chromaInfo);
		
			// Shapes the calibration list with getColorSetSize(), 96, rather than a literal.
			double[][] mbSenseTranspose = Matrix.toMatrix(chromaInfo.getCalibrationList(), getColorSetSize());
			// sense2XYZ converts and transposes this table itself, so the raw table is passed in
			// unchanged.
			double[][] sense2xyz = sense2XYZ(mbSenseTranspose, ChromaReading.Chroma20Reading.sg_xyz_transpose_D50);
		
			double[] chromaXYZ = sense2ChromaXYZ(sense, sense2xyz);
			d65XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],true); // Base Class 
			d65LAB  =  ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
			
			// A batch of 0 skips correction, as in the other variants.
			if(chromaInfo.getBatch() != 0) {
				@SuppressWarnings("unchecked")
				ArrayList<LookupTableItem> lookuptable = (ArrayList<LookupTableItem>)getBatch(chromaInfo.getBatch());
				if (lookuptable!= null && lookuptable.size() > 0) {
					d65LAB = applyLookupTable(lookuptable, d65LAB);
				}
			}
			
			// All later fields derive from the possibly corrected D65 Lab, with D50 values
			// converted from D65 XYZ.
			d65XYZ = ColorConverter.d65lab2xyz(d65LAB);
			d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
			d50XYZ = ColorConverter.d65Tod50(d65XYZ[0],d65XYZ[1],d65XYZ[2]);
			d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
			d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
		}
	
		/**
		 * Matches the 96 rows of sg_xyz_transpose_D50; a larger value would ask for more
		 * calibration samples than the table has reference rows.
		 */
		public int getColorSetSize() {
			return 96;
		}
		
		/**
		 * Equal to the set size; the fit in sense2XYZ uses every row and never reads this value
		 * itself.
		 */
		public int getLinearFitScanSize() {
			return 96;
		}
		
		protected double[] getChromaReferenceLight() {
			return new double[] {0.96,1,0.92};
		}
		
		/**
		 * Multiplies the fitted matrix by the reading's toRGBArray values, giving one output per
		 * matrix row; the constructor reads the first three as X, Y and Z.
		 */
		protected double[] sense2ChromaXYZ(ColorSense sense, double[][] xyz) {
			return Matrix.multiply(xyz, sense.toRGBArray());
		}
		
		/**
		 * Transposes the calibration samples, converts and transposes the reference table, then
		 * fits on every row with no nonlinear step and no truncation.
		 */
		public double[][] sense2XYZ(double[][] mbSenseTranspose, double[][] referenceXYZ) {
			
			double[][] mbSense = Matrix.transpose(mbSenseTranspose);
			double[][] refT = updateTriStimulas2ChromaLight(referenceXYZ);
			double[][] mb = Matrix.transpose(refT);
		
			return createSense2XYZMatrix(mb, mbSense);
		}
	}
	
	/**
	 * Works in D50 first. It runs nonLinearSenseToXYZ over all 51 samples but limits the linear
	 * fit to the first 24, corrects D50 Lab, and derives the D65 fields last.
	 */
	final public static class Chroma11Reading extends VTRGBCReading {
		/**
		 * Has 51 rows like the outer table and shadows it inside this class, so the unqualified
		 * name in the constructor reads this copy.
		 */
		private final static double[][] mb_xyz_matrix_transpose_D50	=
		{{11.51894282, 10.08020776, 5.089682462},
		{39.17800858, 34.95164406, 19.22835132},
		{16.80443378, 18.35760299, 25.71455509},
		{10.90720554, 13.25097889, 5.292996557},
		{24.1931001, 23.03852718, 33.44348671},
		{30.4231245, 41.78003657, 34.6151516},
		{40.71812502, 31.18203265, 4.994842378},
		{12.32606458, 11.26303272, 29.87982511},
		{29.67187072, 19.37579445, 10.15597368},
		{8.514332615, 6.369015654, 10.77281994},
		{35.36156339, 44.45563913, 8.952278563},
		{48.78505612, 43.57127129, 6.062736731},
		{6.860534965, 5.752016303, 21.38009498},
		{14.9843912, 23.18364776, 7.900405695},
		{21.63152367, 12.56541551, 3.84755573},
		{59.34151594, 59.80668385, 7.195189397},
		{31.07593948, 20.08661574, 23.56484396},
		{13.60876426, 19.30141639, 30.94267261},
		{87.81521398, 91.31354169, 73.97952287},
		{56.5693058, 58.93708333, 48.92754504},
		{34.80768355, 36.32301854, 30.29283658},
		{18.43938034, 19.15409112, 15.91746003},
		{8.466406047, 8.830562171, 7.593425539},
		{2.98973885, 3.105358604, 2.683413995},
		{76.83159563, 78.10983448, 7.688832277},
		{55.28669439, 36.23619274, 5.021565422},
		{53.75794873, 34.42688027, 10.62213306},
		{47.21105409, 28.23449359, 9.082568065},
		{38.58788971, 22.67885889, 16.48930664},
		{43.10896561, 25.49024816, 24.2898359},
		{33.76177463, 21.04618117, 34.09822263},
		{18.7997, 14.5417, 33.5565},
		{9.9098, 7.5373, 29.8374},
		{9.017472949, 7.713993865, 24.29946958},
		{13.96655018, 18.00320937, 41.54258389},
		{14.9457, 28.1233, 23.7431},
		{10.94888015, 11.17880099, 8.397769188},
		{82.32649181, 89.02292611, 33.99603022},
		{71.30404677, 58.74277344, 42.48090712},
		{68.12323768, 54.82437816, 56.51386112},
		{43.5954, 36.632, 55.3807},
		{42.3846, 53.212, 67.5274},
		{46.78441728, 63.89294542, 53.77883758},
		{31.35331756, 32.16618887, 24.86623641},
		{86.48090772, 90.95132827, 59.22606634},
		{86.87744372, 87.90280435, 68.73352631},
		{86.40782756, 86.36923926, 71.10450118},
		{83.49687869, 84.52951121, 70.67712162},
		{78.88768544, 84.78409476, 71.79896606},
		{80.10410579, 86.67451361, 68.40908135},
		{66.27585598, 68.28748926, 52.23268693}};
		
		public Chroma11Reading(Date timeStamp, int timeSource, ColorSense sense,	ChromaModuleInfo chromaInfo) {
			
			super(timeStamp, timeSource, sense, chromaInfo);
			
			// No truncation here: all 51 converted rows feed the nonlinear step.
			double[][] ref_xyz_chromaLight_T = updateTriStimulas2ChromaLight(mb_xyz_matrix_transpose_D50);
			// Shapes the calibration list with getColorSetSize(), 51, so each sample pairs with
			// one reference row.
			double[][] sense_value_matrix_transpose = Matrix.toMatrix(chromaInfo.getCalibrationList(),getColorSetSize());
			double[][] awbnl_T = nonLinearSenseToXYZ(sense_value_matrix_transpose,ref_xyz_chromaLight_T);
			// Only the first getLinearFitScanSize() rows, 24, of the reference and of the
			// nonlinear result feed the linear fit. The column count is taken from the first row
			// instead of being fixed at 3.
			double[][] reference_xyz_matrix  =
					Matrix.transpose(Matrix.copy(ref_xyz_chromaLight_T,getLinearFitScanSize(),ref_xyz_chromaLight_T[0].length));
			double[][] awbnl = Matrix.transpose(Matrix.copy(awbnl_T, getLinearFitScanSize(),awbnl_T[0].length));
			double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix,awbnl);
			
			double[] chromaXYZ = sense2ChromaXYZ(sense,nl_sense2xyz);
			// Unlike the other variants, the first conversion targets D50, so the false flag is
			// used here.
			d50XYZ  = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],false);//Base Class;
			d50LAB  = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
			
			if(chromaInfo.getBatch() != 0) {
				@SuppressWarnings("unchecked")
				ArrayList<LookupTableItem> lookuptable = (ArrayList<LookupTableItem>)getBatch(chromaInfo.getBatch());
				if (lookuptable!= null && lookuptable.size() > 0) {
					// The correction is applied to D50 Lab, because this variant produces D50
					// first.
					d50LAB = applyLookupTable(lookuptable, d50LAB);
				}
			}
			
			// Every remaining field comes from the corrected D50 XYZ, and the D65 values are
			// converted from it last.
			d50XYZ = ColorConverter.d50lab2xyz(d50LAB[0],d50LAB[1],d50LAB[2]);
			d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
			d65XYZ = ColorConverter.d50Tod65(d50XYZ[0],d50XYZ[1],d50XYZ[2]);
			d65LAB  = ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
			d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
		}
		
		protected double[] getChromaReferenceLight() {
			// Reference light for this variant; a new array is returned on each call.
			return new double[] {0.988754,1.000000,0.7768643664821};
		}
		
		public int getColorSetSize() {
			// Equals the 51 table rows used by the nonlinear step.
			return 51;
		}

		public int getLinearFitScanSize()  {
			// Only the first 24 of the 51 samples enter the linear fit.
			return 24;
		}
		
	}

	/**
	 * Reads raw calibration bytes and builds blue and green sub-fits next to the main fit. It
	 * applies no batch correction, and both its D65 and its D50 fields come straight from the
	 * chroma XYZ.
	 */
	final public static class Chroma10Reading extends VTRGBCReading {
		/**
		 * Sub-fits over the blue and green sample subsets, assigned by set_NL_Matrices;
		 * fineTuneMatrixNL reads both, so they must be set before it runs.
		 */
		protected double[][] sense2XYZBlueData;
	    protected double[][] sense2XYZGreenData;
	
	 /**
	  * 52-row reference table, matching getColorSetSize(). set_NL_Matrices reads rows up to index
	  * 29 of its converted form.
	  */
	 private final static double[][] ref_xyz_matrix_chroma10_transpose_D50_T =
	{{11.518942832946777, 10.080207824707031, 5.089682579040527},
	{39.178009033203125, 34.95164489746094, 19.228351593017578},
	{16.804433822631836, 18.357603073120117, 25.714555740356445},
	{10.907205581665039, 13.250978469848633, 5.292996406555176},
	{24.193099975585938, 23.03852653503418, 33.443485260009766},
	{30.423124313354492, 41.78003692626953, 34.615150451660156},
	{40.71812438964844, 31.18203353881836, 4.994842529296875},
	{12.326064109802246, 11.263032913208008, 29.879825592041016},
	{29.671871185302734, 19.375795364379883, 10.155973434448242},
	{8.51433277130127, 6.369015693664551, 10.772819519042969},
	{35.36156463623047, 44.45563888549805, 8.952278137207031},
	{48.785057067871094, 43.57126998901367, 6.062736511230469},
	{6.860535144805908, 5.752016067504883, 21.380094528198242},
	{14.984391212463379, 23.18364715576172, 7.9004058837890625},
	{21.63152313232422, 12.565415382385254, 3.847555637359619},
	{59.341514587402344, 59.80668258666992, 7.195189476013184},
	{31.075939178466797, 20.08661651611328, 23.564844131469727},
	{13.6087646484375, 19.301416397094727, 30.942672729492188},
	{87.81521606445312, 91.31354522705078, 73.97952270507812},
	{56.569305419921875, 58.93708419799805, 48.92754364013672},
	{34.807682037353516, 36.32301712036133, 30.292837142944336},
	{18.439380645751953, 19.154090881347656, 15.917460441589355},
	{8.466405868530273, 8.830562591552734, 7.593425750732422},
	{2.989738941192627, 3.105358600616455, 2.6834139823913574},
	{17.97361946105957, 13.838205337524414, 32.398677825927734},
	{9.90981674194336, 7.537273406982422, 29.837430953979492},
	{43.59543228149414, 36.63197326660156, 55.38071823120117},
	{42.38462829589844, 53.21200180053711, 67.52735137939453},
	{53.86464309692383, 56.68128967285156, 68.01396942138672},
	{14.945749282836914, 28.123334884643555, 23.74305534362793},
	{70.45342254638672, 66.00702667236328, 56.36806869506836},
	{57.828094482421875, 67.98710632324219, 57.06615447998047},
	{71.5433120727539, 67.98710632324219, 51.45309066772461},
	{60.0696907043457, 64.06576538085938, 33.0437126159668},
	{45.672393798828125, 36.63197326660156, 12.673158645629883},
	{38.076107025146484, 32.801673889160156, 16.491640090942383},
	{65.89452362060547, 60.298187255859375, 30.778676986694336},
	{58.8986930847168, 48.27810287475586, 25.888078689575195},
	{35.34174728393555, 32.801673889160156, 16.0721378326416},
	{38.172828674316406, 34.047176361083984, 18.572322845458984},
	{19.177833557128906, 16.794456481933594, 6.189418792724609},
	{44.70946502685547, 42.1875, 23.724456787109375},
	{25.374656677246094, 21.046180725097656, 5.890706539154053},
	{16.5606632232666, 14.541711807250977, 6.3734025955200195},
	{41.37778091430664, 34.047176361083984, 16.79993438720703},
	{39.85331726074219, 35.323814392089844, 14.252402305603027},
	{22.659509658813477, 16.019453048706055, 28.07526206970215},
	{45.63603591918945, 24.922672271728516, 38.30978012084961},
	{33.761775970458984, 21.046180725097656, 34.09822082519531},
	{30.651493072509766, 48.27810287475586, 13.690732955932617},
	{59.61971664428711, 70.00639343261719, 7.9243693351745605},
	{16.254369735717773, 30.402538299560547, 18.493471145629883}};

    /**
     * Picks or blends XYZ from three fits, namely nl_sense2xyz and the blue and green sub-fits,
     * according to the bands in which tempa and tempb fall. In each blend the weights sum to 1. If
     * tempa or tempb is NaN, no branch matches and rawXYZ stays null.
     */
    private double[] fineTuneMatrixNL(double tempL, double tempa, double tempb, double senseR, double senseG, double senseB, double[][] nl_sense2xyz) {
        double senseValues[] = new double[3];
        senseValues[0] = senseR;
        senseValues[1] = senseG;
        senseValues[2] = senseB;
        double[] rawXYZ = null;

        // tempa at or below -20: the green fit when tempb >= -10, the blue fit below -20, and a
        // linear blend between the two.
        if (tempa <= -20) {
            if (tempb >= -10) {
                // greenData
                rawXYZ = Matrix.multiply(sense2XYZGreenData, senseValues);
            }
            else if (tempb < -10 && tempb >= -20) {
                double[] blueXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
                double[] greenXYZ = Matrix.multiply(sense2XYZGreenData, senseValues);

                // Blue weight is (-10 - tempb)/10 and green weight is (20 + tempb)/10. For
                // example, tempb = -12 gives 0.2 blue and 0.8 green, and tempb = -20 gives all
                // blue.
                rawXYZ = new double[]{((-10 - tempb) / 10) * blueXYZ[0] + ((20 + tempb) / 10) * greenXYZ[0],
                        ((-10 - tempb) / 10) * blueXYZ[1] + ((20 + tempb) / 10) * greenXYZ[1],
                        ((-10 - tempb) / 10) * blueXYZ[2] + ((20 + tempb) / 10) * greenXYZ[2]};
            }
            else if (tempb < -20) {
                // blueData
                rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
            }
        }
        else if (tempa > -20 && tempa < -10) {
            // tempa strictly between -20 and -10: mixes the full fit with the green fit, with the
            // blue fit, or with both.
            if (tempb >= -10) {
                // MB
                double[] macBethXYZ = Matrix.multiply(nl_sense2xyz, senseValues);
                double[] greenXYZ = Matrix.multiply(sense2XYZGreenData, senseValues);

                // Green weight is (-10 - tempa)/10 and full-fit weight is (20 + tempa)/10. For
                // example, tempa = -12 gives 0.2 green and 0.8 full fit.
                rawXYZ = new double[]{((-10 - tempa) / 10) * greenXYZ[0] + ((20 + tempa) / 10) * macBethXYZ[0],
                        ((-10 - tempa) / 10) * greenXYZ[1] + ((20 + tempa) / 10) * macBethXYZ[1],
                        ((-10 - tempa) / 10) * greenXYZ[2] + ((20 + tempa) / 10) * macBethXYZ[2]};
            }
            else if (tempb < -10 && tempb > -16) {
                double[] macBethXYZ = Matrix.multiply(nl_sense2xyz, senseValues);
                double[] greenXYZ = Matrix.multiply(sense2XYZGreenData, senseValues);
                double[] blueXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);

                // Each distance d gets weight (total - d)/(2·total), because the shared
                // denominator equals three totals minus one total, so the weights sum to 1 and the
                // smallest distance gets the largest weight. For example, tempa = -15 and tempb =
                // -13 give mbdist ≈ 5.831, gdist 5, bdist 3 and total ≈ 13.831, so the weights are
                // ≈ 0.289 full fit, 0.319 green and 0.392 blue. gdist stays above 0 in this band,
                // so total is never 0.
                double mbdist = Math.sqrt(((-10 - tempa) * (-10 - tempa)) + ((-10 - tempb) * (-10 - tempb)));
                double gdist = tempa - (-20);
                double bdist = tempb - (-16);
                double totaldist = mbdist + gdist + bdist;
                double mbweight = (totaldist - mbdist) / ((totaldist - mbdist) + (totaldist - gdist) + (totaldist - bdist));
                double gweight = (totaldist - gdist) / ((totaldist - mbdist) + (totaldist - gdist) + (totaldist - bdist));
                double bweight = (totaldist - bdist) / ((totaldist - mbdist) + (totaldist - gdist) + (totaldist - bdist));

                rawXYZ = new double[]{(macBethXYZ[0] * mbweight) + (greenXYZ[0] * gweight) + (blueXYZ[0] * bweight),
                        (macBethXYZ[1] * mbweight) + (greenXYZ[1] * gweight) + (blueXYZ[1] * bweight),
                        (macBethXYZ[2] * mbweight) + (greenXYZ[2] * gweight) + (blueXYZ[2] * bweight)};
            }
            else if (tempb <= -16) {
                // At or below -16 the blue fit alone is used.
                rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
            }
        }
        else if (tempa >= -10 && tempa < 16) {
            // tempa from -10 up to 16: the full fit when tempb >= -10, the blue fit below -16, and
            // a blend between the two.
            if (tempb >= -10) {
                // MB
                rawXYZ = Matrix.multiply(nl_sense2xyz, senseValues);
            }
            else if (tempb < -10 && tempb >= -16) {
                double[] macBethXYZ = Matrix.multiply(nl_sense2xyz, senseValues);
                double[] blueXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
                // Full-fit weight is (16 + tempb)/6 and blue weight is (-tempb - 10)/6. For
                // example, tempb = -13 gives 0.5 each, and tempb = -16 gives all blue.
                rawXYZ = new double[]{((macBethXYZ[0] * (16 + tempb) / 6) + blueXYZ[0] * (-tempb - 10) / 6),
                        ((macBethXYZ[1] * (16 + tempb) / 6) + blueXYZ[1] * (-tempb - 10) / 6),
                        ((macBethXYZ[2] * (16 + tempb) / 6) + blueXYZ[2] * (-tempb - 10) / 6)};
            }
            else if (tempb < -16) {
                // blueData
                rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
            }
        }
        else if (tempa >= 16) {
            // tempa at 16 or above: the full fit when tempb > 0 or when |tempb| <= tempa - 6, the
            // blue fit when |tempb| >= tempa, and a blend across the 6-wide band between.
            if (tempb > 0) {
                // MB
                rawXYZ = Matrix.multiply(nl_sense2xyz, senseValues);
            }
            else if (tempa - 6 >= Math.abs(tempb)) {
                // MB
                rawXYZ = Matrix.multiply(nl_sense2xyz, senseValues);
            }
            else if ((tempa - 6) < Math.abs(tempb) && tempa > Math.abs(tempb)) {
                double[] macBethXYZ = Matrix.multiply(nl_sense2xyz, senseValues);
                double[] blueXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
                // Full-fit weight is (tempa - |tempb|)/6 and blue weight is (|tempb| - (tempa -
                // 6))/6. For example, tempa = 20 and tempb = -17 give 3/6 each.
                rawXYZ = new double[]{(macBethXYZ[0] * (tempa - Math.abs(tempb)) / 6) + (blueXYZ[0] * (Math.abs(tempb) - (tempa - 6)) / 6),
                        (macBethXYZ[1] * (tempa - Math.abs(tempb)) / 6) + (blueXYZ[1] * (Math.abs(tempb) - (tempa - 6)) / 6),
                        (macBethXYZ[2] * (tempa - Math.abs(tempb)) / 6) + (blueXYZ[2] * (Math.abs(tempb) - (tempa - 6)) / 6)};
            }
            else if (tempa <= Math.abs(tempb)) {
                // blueData
                rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
            }
        }
        // These bands cover every non-NaN pair, so null comes back only for NaN input.
        return rawXYZ;
    }

	/**
	 * Builds the blue and green sub-fits from fixed sample columns of the reference and sense
	 * matrices. The inputs must have at least 30 rows, because column 29 is read. The result of
	 * the full-set fit is discarded.
	 */
	protected void set_NL_Matrices(double[][] awbnl_t,	double[][] referenceXYZInChromaLight) {

		// Both inputs arrive with one sample per row; after transposing, each column holds one
		// sample, which is how the fixed column indices below pick samples.
		double[][]  reference_xyz_matrix = Matrix.transpose(referenceXYZInChromaLight);
		double[][]  sense_value_matrix_transpose = Matrix.copy(awbnl_t);

		double[][] sense_value_matrix = Matrix.transpose(sense_value_matrix_transpose);

		// Three rows by one column per chosen sample: 11 columns for blue and 5 for green, one for
		// each copy group below.
		double[][] blue_sense_value_matrix = new double[3][11];
		double[][] blue_ref_matrix = new double[3][11];

		double[][] green_sense_value_matrix = new double[3][5];
		double[][] green_ref_matrix = new double[3][5];

		double[][] reference_macbeth = Matrix.copy(reference_xyz_matrix);
		double[][] sense_macbeth = Matrix.copy(sense_value_matrix);

		createSense2XYZMatrix(reference_macbeth,sense_macbeth);

		// Blue samples: 2, 4, 7, 9, 12, 17, 24, 25, 26, 27, 28
		blue_ref_matrix[0][0] = reference_xyz_matrix[0][2];
		// Reference and sense read the same source column at each step, so column k of both blue
		// matrices describes the same sample.
		blue_sense_value_matrix[0][0] = sense_value_matrix[0][2];
		blue_ref_matrix[1][0] = reference_xyz_matrix[1][2];
		blue_sense_value_matrix[1][0] = sense_value_matrix[1][2];
		blue_ref_matrix[2][0] = reference_xyz_matrix[2][2];
		blue_sense_value_matrix[2][0] = sense_value_matrix[2][2];

		blue_ref_matrix[0][1] = reference_xyz_matrix[0][4];
		blue_sense_value_matrix[0][1] = sense_value_matrix[0][4];
		blue_ref_matrix[1][1] = reference_xyz_matrix[1][4];
		blue_sense_value_matrix[1][1] = sense_value_matrix[1][4];
		blue_ref_matrix[2][1] = reference_xyz_matrix[2][4];
		blue_sense_value_matrix[2][1] = sense_value_matrix[2][4];

		blue_ref_matrix[0][2] = reference_xyz_matrix[0][7];
		blue_sense_value_matrix[0][2] = sense_value_matrix[0][7];
		blue_ref_matrix[1][2] = reference_xyz_matrix[1][7];
		blue_sense_value_matrix[1][2] = sense_value_matrix[1][7];
		blue_ref_matrix[2][2] = reference_xyz_matrix[2][7];
		blue_sense_value_matrix[2][2] = sense_value_matrix[2][7];

		blue_ref_matrix[0][3] = reference_xyz_matrix[0][9];
		blue_sense_value_matrix[0][3] = sense_value_matrix[0][9];
		blue_ref_matrix[1][3] = reference_xyz_matrix[1][9];
		blue_sense_value_matrix[1][3] = sense_value_matrix[1][9];
		blue_ref_matrix[2][3] = reference_xyz_matrix[2][9];
		blue_sense_value_matrix[2][3] = sense_value_matrix[2][9];

		blue_ref_matrix[0][4] = reference_xyz_matrix[0][12];
		blue_sense_value_matrix[0][4] = sense_value_matrix[0][12];
		blue_ref_matrix[1][4] = reference_xyz_matrix[1][12];
		blue_sense_value_matrix[1][4] = sense_value_matrix[1][12];
		blue_ref_matrix[2][4] = reference_xyz_matrix[2][12];
		blue_sense_value_matrix[2][4] = sense_value_matrix[2][12];

		blue_ref_matrix[0][5] = reference_xyz_matrix[0][17];
		blue_sense_value_matrix[0][5] = sense_value_matrix[0][17];
		blue_ref_matrix[1][5] = reference_xyz_matrix[1][17];
		blue_sense_value_matrix[1][5] = sense_value_matrix[1][17];
		blue_ref_matrix[2][5] = reference_xyz_matrix[2][17];
		blue_sense_value_matrix[2][5] = sense_value_matrix[2][17];

		blue_ref_matrix[0][6] = reference_xyz_matrix[0][24];
		blue_sense_value_matrix[0][6] = sense_value_matrix[0][24];
		blue_ref_matrix[1][6] = reference_xyz_matrix[1][24];
		blue_sense_value_matrix[1][6] = sense_value_matrix[1][24];
		blue_ref_matrix[2][6] = reference_xyz_matrix[2][24];
		blue_sense_value_matrix[2][6] = sense_value_matrix[2][24];

		blue_ref_matrix[0][7] = reference_xyz_matrix[0][25];
		blue_sense_value_matrix[0][7] = sense_value_matrix[0][25];
		blue_ref_matrix[1][7] = reference_xyz_matrix[1][25];
		blue_sense_value_matrix[1][7] = sense_value_matrix[1][25];
		blue_ref_matrix[2][7] = reference_xyz_matrix[2][25];
		blue_sense_value_matrix[2][7] = sense_value_matrix[2][25];

		blue_ref_matrix[0][8] = reference_xyz_matrix[0][26];
		blue_sense_value_matrix[0][8] = sense_value_matrix[0][26];
		blue_ref_matrix[1][8] = reference_xyz_matrix[1][26];
		blue_sense_value_matrix[1][8] = sense_value_matrix[1][26];
		blue_ref_matrix[2][8] = reference_xyz_matrix[2][26];
		blue_sense_value_matrix[2][8] = sense_value_matrix[2][26];

		blue_ref_matrix[0][9] = reference_xyz_matrix[0][27];
		blue_sense_value_matrix[0][9] = sense_value_matrix[0][27];
		blue_ref_matrix[1][9] = reference_xyz_matrix[1][27];
		blue_sense_value_matrix[1][9] = sense_value_matrix[1][27];
		blue_ref_matrix[2][9] = reference_xyz_matrix[2][27];
		blue_sense_value_matrix[2][9] = sense_value_matrix[2][27];

		blue_ref_matrix[0][10] = reference_xyz_matrix[0][28];
		blue_sense_value_matrix[0][10] = sense_value_matrix[0][28];
		blue_ref_matrix[1][10] = reference_xyz_matrix[1][28];
		blue_sense_value_matrix[1][10] = sense_value_matrix[1][28];
		blue_ref_matrix[2][10] = reference_xyz_matrix[2][28];
		blue_sense_value_matrix[2][10] = sense_value_matrix[2][28];

		// Fits the 11 blue columns and keeps the result in a field for fineTuneMatrixNL.
		sense2XYZBlueData = createSense2XYZMatrix(blue_ref_matrix,blue_sense_value_matrix);

		// Green samples: 3, 5, 10, 13, 29
		green_ref_matrix[0][0] = reference_xyz_matrix[0][3];
		// As with blue, reference and sense take the same source column so that the green samples
		// stay paired.
		green_sense_value_matrix[0][0] = sense_value_matrix[0][3];
		green_ref_matrix[1][0] = reference_xyz_matrix[1][3];
		green_sense_value_matrix[1][0] = sense_value_matrix[1][3];
		green_ref_matrix[2][0] = reference_xyz_matrix[2][3];
		green_sense_value_matrix[2][0] = sense_value_matrix[2][3];

		green_ref_matrix[0][1] = reference_xyz_matrix[0][5];
		green_sense_value_matrix[0][1] = sense_value_matrix[0][5];
		green_ref_matrix[1][1] = reference_xyz_matrix[1][5];
		green_sense_value_matrix[1][1] = sense_value_matrix[1][5];
		green_ref_matrix[2][1] = reference_xyz_matrix[2][5];
		green_sense_value_matrix[2][1] = sense_value_matrix[2][5];

		green_ref_matrix[0][2] = reference_xyz_matrix[0][10];
		green_sense_value_matrix[0][2] = sense_value_matrix[0][10];
		green_ref_matrix[1][2] = reference_xyz_matrix[1][10];
		green_sense_value_matrix[1][2] = sense_value_matrix[1][10];
		green_ref_matrix[2][2] = reference_xyz_matrix[2][10];
		green_sense_value_matrix[2][2] = sense_value_matrix[2][10];

		green_ref_matrix[0][3] = reference_xyz_matrix[0][13];
		green_sense_value_matrix[0][3] = sense_value_matrix[0][13];
		green_ref_matrix[1][3] = reference_xyz_matrix[1][13];
		green_sense_value_matrix[1][3] = sense_value_matrix[1][13];
		green_ref_matrix[2][3] = reference_xyz_matrix[2][13];
		green_sense_value_matrix[2][3] = sense_value_matrix[2][13];

		green_ref_matrix[0][4] = reference_xyz_matrix[0][29];
		green_sense_value_matrix[0][4] = sense_value_matrix[0][29];
		green_ref_matrix[1][4] = reference_xyz_matrix[1][29];
		green_sense_value_matrix[1][4] = sense_value_matrix[1][29];
		green_ref_matrix[2][4] = reference_xyz_matrix[2][29];
		green_sense_value_matrix[2][4] = sense_value_matrix[2][29];

		// Fits the 5 green columns; this assignment replaces the placeholder set in the
		// constructor.
		sense2XYZGreenData = createSense2XYZMatrix(green_ref_matrix,green_sense_value_matrix);
	}

	
	public Chroma10Reading(Date timeStamp, int timeSource, ColorSense sense, ChromaModuleInfo chroma) {
		super(timeStamp,timeSource,sense,chroma);

		// Placeholders; set_NL_Matrices replaces both before the constructor finishes.
		sense2XYZBlueData = new double[3][3];
	    sense2XYZGreenData = new double[3][3];

		// Same as new double[52][3]. The 52 matches getColorSetSize(), so the fill loop exactly
		// fills the array.
		double[][] sense_value_matrix_transpose  = (double[][]) Array.newInstance(double.class, new int[]{52, 3});

		// Skips the first 36 bytes before the sense values. ByteBuffer reads big-endian by
		// default, so the bytes 0x01 0x02 become 258.
		ByteBuffer data = ByteBuffer.wrap(chroma.getCalibrationData());
		((Buffer) data).position(36);

		// Calibration sense values are unsigned 16-bit triples
		for (int i = 0; i < getColorSetSize(); i++) {
			for (int j = 0; j < 3; j++) {
				// getChar yields 0 to 65535 with no sign extension. The 52 triples take 312 bytes,
				// so the data needs at least 348 bytes, or getChar throws
				// BufferUnderflowException.
				long dataElement = data.getChar();
				sense_value_matrix_transpose[i][j]=   dataElement;
			}
		}


		// All 52 converted rows feed the nonlinear step and the sub-fits.
		double[][] ref_xyz_chromaLight_T = updateTriStimulas2ChromaLight(ref_xyz_matrix_chroma10_transpose_D50_T);

		double[][] awbnl_T = nonLinearSenseToXYZ(sense_value_matrix_transpose,ref_xyz_chromaLight_T);
		// Must run before the truncation below, because the sub-fits read sample indices up to 29,
		// past the 24 rows kept.
		set_NL_Matrices(awbnl_T, ref_xyz_chromaLight_T);

		// Only the first 24 samples feed the main fit, in both the sense and the reference matrix.
		awbnl_T = Matrix.copy(awbnl_T,getLinearFitScanSize(),3);
		double[][] nl_sense2xyz =  createSense2XYZMatrix(Matrix.transpose(Matrix.copy(ref_xyz_chromaLight_T,getLinearFitScanSize(),3)), Matrix.transpose(awbnl_T));
		double[] chromaXYZ = sense2ChromaXYZ(sense, nl_sense2xyz);
		
		// The D65 values come straight from the chroma XYZ, with no batch correction step.
		d65XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);  
		d65LAB  = ColorConverter.xyz2Lab( d65XYZ[0],d65XYZ[1],d65XYZ[2],true);			
		d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0], d65XYZ[1], d65XYZ[2],true);
		
		// D50 comes from a separate chroma2newLight call on the same chroma XYZ rather than from
		// converting d65XYZ.
		d50XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], false); 
		d50LAB  = ColorConverter.xyz2Lab( d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
		d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0], d50XYZ[1], d50XYZ[2],false);
	}
	
	/**
	 * Equals the 52 rows of the table and of the sense array; a larger value would overrun that
	 * array.
	 */
	protected int getColorSetSize() {
		return 52;
	}

	/**
	 * Sets the 24-row subset used by the main linear fit.
	 */
	public int getLinearFitScanSize() {
		return 24;
	}

	/**
	 * Reference light for this variant; a new array is returned on each call.
	 */
	protected double[] getChromaReferenceLight() {
		return new double[]{1.0123352,1.000000,1.00891578};
	}
}
}
