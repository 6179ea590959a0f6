/*
 * Converts colours between CIE Lab, XYZ and sRGB under a D50 or D65 reference white, adapts XYZ
 * from one white point to another with Bradford-style cone matrices built through Matrix, and
 * scores colour difference with the CMC formula. The public path is d50LabToColor, which runs
 * d50lab2xyz, then xyz2sRGB with the D50 matrix, then normalize on each channel before packing an
 * Android colour int. Every method is static and stateless, and the only shared data are the two
 * constant white-point arrays. The Lab and sRGB helpers take XYZ scaled so that white has Y = 100,
 * while d50toNewIlluminate works with white points scaled so that Y = 1.
 */
package com.welnemex.framework.node.reading;

import android.graphics.Color;

import com.welnemex.framework.util.Matrix;
import com.welnemex.framework.web.chroma.Lab;

public class ColorConverter {
    /**
     * D50 and D65 reference whites scaled so that Y is 1. d50toNewIlluminate uses d50xyz as its
     * source white, so a new illuminant passed there must use the same scale.
     */
    final static double[] d50xyz = {0.96422, 1.0, 0.82521};
    final static double[] d65xyz = {0.95047, 1.0, 1.08883};

    public static int d50LabToColor(final Lab item) {
        double[] xyz = d50lab2xyz(item.getD50L(), item.getD50a(), item.getD50b());
        double[] rgb_D50 = xyz2sRGB(xyz[0], xyz[1], xyz[2], false);
        return Color.rgb(normalize(rgb_D50[0]), normalize(rgb_D50[1]), normalize(rgb_D50[2]));
    }

    /**
     * Maps a channel to 0–255. The value is clamped to [0, 1], then multiplied by 256 and floored,
     * so 0.5 gives 128, 0.999 gives 255 and -0.2 gives 0.
     */
    private static int normalize(final double f) {
        double clamped = Math.max(0.0, Math.min(f, 1.0));

        // "if 1 return 255" is needed, otherwise 1 would result in 256
        return (int) Math.floor(clamped == 1 ? 255 : clamped * 256);
    }

    /**
     * Turns XYZ on the 0–100 scale into L, a, b by dividing by the chosen white, then applying the
     * cube root above epsilon and the linear segment at or below it. D50 white (96.422, 100,
     * 82.521) with the flag false gives ratios of 1, so L = 100 and a = b = 0; Y = 0 gives fy =
     * 16/116 and L = 0.
     */
    static double[] xyz2Lab(double X, double Y, double Z, boolean D65_ReferenceIlluminate) {
        final double epsilon = 216.0 / 24389.0; // 6^3/29^3
        final double kappa = 24389.0 / 27.0; // 29^3/3^3
        double xr, yr, zr, fx, fy, fz;
        if (D65_ReferenceIlluminate) {
            xr = X / 95.047;
            yr = Y / 100.000;
            zr = Z / 108.883;
        } else {
            xr = X / 96.422;
            yr = Y / 100.000;
            zr = Z / 82.521;
        }

        if (xr > epsilon) {
            fx = Math.pow(xr, 0.333333333333);
        } else {
            fx = (kappa * xr + 16.0) / 116.0;
        }
        if (yr > epsilon) {
            fy = Math.pow(yr, 0.333333333333);
        } else {
            fy = (kappa * yr + 16.0) / 116.0;
        }

        if (zr > epsilon) {
            fz = Math.pow(zr, 0.333333333333);
        } else {
            fz = (kappa * zr + 16.0) / 116.0;
        }

        return new double[]{(116 * fy - 16), (500 * (fx - fy)), (200 * (fy - fz))};
    }

    /**
     * Adapts D50 XYZ to D65 as inverse(B) × diag(destination cone / source cone) × B. Here B is
     * the Bradford matrix and the cone responses come from the two white points. Because the map
     * is linear, any XYZ scale passes through unchanged, and D50 white comes out at about the D65
     * white.
     */
    static double[] d50Tod65(double s_X, double s_Y, double s_Z) {
        double[][] xyz_bradford_matrix = {{0.8951f, 0.266400f, -0.1614f},
                {-0.7502f, 1.7135f, 0.0367f},
                {0.0389f, -0.0685f, 1.0296f}};
        // This is a hard-coded inverse of the matrix above. If either matrix changes, the other
        // must change with it, or D50 white no longer lands on D65 white.
        double[][] xyz_bradford_matrix_inverse = {{0.9869928956031799, -0.1470542997121811, 0.1599626988172531},
                {0.43230530619621277, 0.5183603167533875, 0.04929120093584061},
                {-0.008528700098395348, 0.04004279896616936, 0.9684867262840271}};
        double[] rogammabetaSrc = Matrix.multiply(xyz_bradford_matrix, new double[]{0.96422, 1.0, 0.82521});
        double[] rogammabetaDest = Matrix.multiply(xyz_bradford_matrix, new double[]{0.950469970703125, 1.0, 1.0888299942016602});

        double[][] chromatic_adaptation_middle_matrix = {{rogammabetaDest[0] / rogammabetaSrc[0], 0d, 0d},
                {0d, rogammabetaDest[1] / rogammabetaSrc[1], 0d},
                {0d, 0d, rogammabetaDest[2] / rogammabetaSrc[2]}};

        // The order of products matters: inverse times diagonal first, then times B, so that M =
        // B⁻¹·D·B acts on plain XYZ.
        double[][] leftM = Matrix.multiply(xyz_bradford_matrix_inverse, chromatic_adaptation_middle_matrix);
        double[][] M = Matrix.multiply(leftM, xyz_bradford_matrix);

        return new double[]{(M[0][0] * s_X + M[0][1] * s_Y + M[0][2] * s_Z),
                (M[1][0] * s_X + M[1][1] * s_Y + M[1][2] * s_Z),
                (M[2][0] * s_X + M[2][1] * s_Y + M[2][2] * s_Z)
        };
    }

    /**
     * Mirror of d50Tod65 with the source and destination whites swapped, so the diagonal ratios
     * are reciprocals and D65 white maps back to about D50 white.
     */
    static double[] d65Tod50(double s_X, double s_Y, double s_Z) {
        double[][] xyz_bradford_matrix = {{0.8951f, 0.266400f, -0.1614f},
                {-0.7502f, 1.7135f, 0.0367f},
                {0.0389f, -0.0685f, 1.0296f}};
        double[][] xyz_bradford_matrix_inverse = {{0.9869928956031799, -0.1470542997121811, 0.1599626988172531},
                {0.43230530619621277, 0.5183603167533875, 0.04929120093584061},
                {-0.008528700098395348, 0.04004279896616936, 0.9684867262840271}};

        double[] rogammabetaSrc = Matrix.multiply(xyz_bradford_matrix, new double[]{0.950469970703125, 1.0, 1.0888299942016602});
        double[] rogammabetaDest = Matrix.multiply(xyz_bradford_matrix, new double[]{0.96422, 1.0, 0.82521});

        double[][] chromatic_adaptation_middle_matrix = {{rogammabetaDest[0] / rogammabetaSrc[0], 0d, 0d},
                {0d, rogammabetaDest[1] / rogammabetaSrc[1], 0d},
                {0d, 0d, rogammabetaDest[2] / rogammabetaSrc[2]}};

        double[][] leftM = Matrix.multiply(xyz_bradford_matrix_inverse, chromatic_adaptation_middle_matrix);
        double[][] M = Matrix.multiply(leftM, xyz_bradford_matrix);

        return new double[]{(M[0][0] * s_X + M[0][1] * s_Y + M[0][2] * s_Z),
                (M[1][0] * s_X + M[1][1] * s_Y + M[1][2] * s_Z),
                (M[2][0] * s_X + M[2][1] * s_Y + M[2][2] * s_Z)
        };
    }

    /**
     * Inverts xyz2Lab for D50 white. fy, fx and fz are rebuilt from L, a and b, and each is cubed
     * unless it falls at or below epsilon, where the linear segment is used. The results are then
     * scaled by the D50 white on the 0–100 scale. L = 100 with a = b = 0 returns (96.422, 100,
     * 82.521).
     */
    static double[] d50lab2xyz(double d50L, double d50a, double d50b) {
        final double epsilon = 216.0 / 24389.0;
        final double kappa = 24389.0 / 27.0;
        double fx, xr, fy, fz, yr, zr;
        fy = ((d50L + 16.0) / 116);
        fx = d50a / 500 + fy;
        fz = fy - d50b / 200;
        double Xr = 96.422;
        double Yr = 100.0;
        double Zr = 82.521;
        if (Math.pow(fx, 3) > epsilon) {
            xr = Math.pow(fx, 3);
        } else {
            xr = (116.0 * fx - 16.0) / kappa;
        }
        // kappa × epsilon equals 8, so Y uses the cube only for L above 8. For example, L = 4
        // gives yr = 4/903.3 ≈ 0.0044 and Y ≈ 0.44.
        if (d50L > kappa * epsilon) {
            yr = Math.pow(((d50L + 16.0) / 116.0), 3);
        } else {
            yr = d50L / kappa;
        }
        if (Math.pow(fz, 3) > epsilon) {
            zr = Math.pow(fz, 3);
        } else {
            zr = (116 * fz - 16) / kappa;
        }
        return new double[]{(xr * Xr), (yr * Yr), (zr * Zr)};
    }

    /**
     * Turns XYZ on the 0–100 scale into gamma-encoded sRGB channels, using the D65 matrix when the
     * flag is true and a D50 matrix otherwise. The output is not clamped and can fall below 0 or
     * above 1; d50LabToColor relies on normalize for that. With D50 white as input and the flag
     * false, R, G and B each come out at about 1.
     */
    static double[] xyz2sRGB(double X, double Y, double Z, boolean D65_ReferenceIlluminate) {
        double var_X = X / 100.0;
        double var_Y = Y / 100.0;
        double var_Z = Z / 100.0;
        // Negative XYZ inputs are floored to zero before the matrix is applied, though the matrix
        // itself can still yield negative linear channels.
        if (var_X < 0.0) var_X = 0.0;
        if (var_Y < 0.0) var_Y = 0.0;
        if (var_Z < 0.0) var_Z = 0.0;

        double var_R, var_G, var_B;

        if (D65_ReferenceIlluminate) {
            var_R = var_X * 3.2406 + var_Y * -1.5372 + var_Z * -0.4986;
            var_G = var_X * -0.9689 + var_Y * 1.8758 + var_Z * 0.0415;
            var_B = var_X * 0.0557 + var_Y * -0.2040 + var_Z * 1.0570;
        } else {
            // D50
            var_R = var_X * 3.1338561 + var_Y * -1.6168667 + var_Z * -0.4906146;
            var_G = var_X * -0.9787684 + var_Y * 1.9161415 + var_Z * 0.0334540;
            var_B = var_X * 0.0719453 + var_Y * -0.2289914 + var_Z * 1.4052427;
        }
        double sR, sG, sB;
        double gammaFctor = 1.0 / 2.4;
        double[] rgb = new double[3];
        // This is the sRGB transfer curve. Up to 0.0031308 the channel is scaled by 12.92; above
        // it the result is 1.055 × v^(1/2.4) − 0.055. So 0.0031308 maps to about 0.0404 from both
        // sides, and 1.0 maps to 1.0.
        if (var_R <= 0.0031308) {
            sR = 12.92 * var_R;
            rgb[0] = sR;
        } else {
            sR = 1.055 * Math.pow(var_R, gammaFctor) - 0.055;
            rgb[0] = sR;
        }
        if (var_G <= 0.0031308) {
            sG = 12.92 * var_G;
            rgb[1] = sG;
        } else {

            sG = 1.055 * Math.pow(var_G, gammaFctor) - 0.055;
            rgb[1] = sG;
        }

        if (var_B <= 0.0031308) {
            sB = 12.92 * var_B;
            rgb[2] = sB;
        } else {

            sB = 1.055 * Math.pow(var_B, gammaFctor) - 0.055;
            rgb[2] = sB;
        }

        return rgb;
    }

    /**
     * Adapts each row of the given matrix, read as one D50 XYZ triple, to a destination white
     * chosen by Model, using the same Bradford construction as d50Tod65. Only the Model values
     * 1.0, 1.1, 1.2, 1.3 and 2.0 select a destination white, and they are matched by exact float
     * equality, so callers must pass those float values. The input may have at most three rows.
     * The result is always 3×3, with zero rows for any input rows that are absent.
     */
    static double[][] updateTristimulus2ChromaLight(float Model, double[][] d50_xyz_matrix_transpose) {
        double[] RefWhitePointSrc, RefWhitePointDest;
        RefWhitePointSrc = new double[]{0.96422, 1.0, 0.82521};
        RefWhitePointDest = null;

        if (Model == 1.0f) {
            RefWhitePointDest = new double[]{1.0123352, 1.0, 1.0089157819747925};
        } else if (Model == 1.1f || Model == 1.2f) {
            RefWhitePointDest = new double[]{0.988754, 1.0, 0.7768643664821};
        } else if (Model == 1.3f || Model == 2.0f) {
            RefWhitePointDest = new double[]{0.96, 1.0, 0.9200000166893005};
        }

        double[][] macBeth = {{0.8951, 0.2664, -0.1614},
                {-0.7502, 1.7135, 0.0367},
                {0.0389, -0.0685, 1.0296}};

        double[][] macBeth_inverse =
                {{0.9869929, -0.1470543, 0.1599627},
                        {0.4323053, 0.5183603, 0.0492912},
                        {-0.0085287, 0.0400428, 0.9684867}};

        double[] rogammabetaSrc = Matrix.multiply(macBeth, RefWhitePointSrc);
        double[] rogammabetaDest = Matrix.multiply(macBeth, RefWhitePointDest);

        double[][] chromatic_adaptation_middle_matrix = new double[rogammabetaDest.length][rogammabetaDest.length];

        for (int f = 0; f < chromatic_adaptation_middle_matrix.length; f++) {
            chromatic_adaptation_middle_matrix[f][f] = rogammabetaDest[f] / rogammabetaSrc[f];
        }

        double[][] leftM = Matrix.multiply(macBeth_inverse, chromatic_adaptation_middle_matrix);
        double[][] M = Matrix.multiply(leftM, macBeth);

        double[][] refT = new double[3][3];

        for (int i = 0; i < d50_xyz_matrix_transpose.length; i++) {
            refT[i] = Matrix.multiply(M, d50_xyz_matrix_transpose[i]);
        }

        return refT;
    }

    /**
     * Same inversion as d50lab2xyz, but against D65 white and with L, a, b packed in one array. L
     * = 100 with a = b = 0 returns (95.047, 100, 108.883).
     */
    static double[] d65lab2xyz(double[] d65LAB) {
        final double epsilon = 216.0 / 24389.0;
        final double kappa = 24389.0 / 27.0;
        double fx, xr, fy, fz, yr, zr;
        fy = ((d65LAB[0] + 16.0) / 116);
        fx = d65LAB[1] / 500.0 + fy;
        fz = fy - d65LAB[2] / 200.0;
        double Xr = 95.047;
        double Yr = 100.0;
        double Zr = 108.883;
        if (Math.pow(fx, 3) > epsilon) {
            xr = Math.pow(fx, 3);
        } else {
            xr = (116 * fx - 16) / kappa;
        }


        if (d65LAB[0] > kappa * epsilon) {
            yr = Math.pow(((d65LAB[0] + 16) / 116), 3);
        } else {
            yr = d65LAB[0] / kappa;
        }


        if (Math.pow(fz, 3) > epsilon) {
            zr = Math.pow(fz, 3);
        } else {
            zr = (116 * fz - 16) / kappa;
        }
        return new double[]{(xr * Xr), (yr * Yr), (zr * Zr)};

    }
    /**
     * Adapts the first linearFitSize rows of referenceXYZ from D50 to newIlluminate through
     * d50toNewIlluminate. The output has the same shape as the input, and rows from linearFitSize
     * onward stay zero. linearFitSize must not exceed the row count, and referenceXYZ needs at
     * least one row because its first row sets the width.
     */
    static double[][] d50XYZ2CustomIlluminate(double[][] referenceXYZ, int linearFitSize, double[] newIlluminate){
        double[][] M = d50toNewIlluminate(newIlluminate);
        double[][] output = new double[referenceXYZ.length][referenceXYZ[0].length];

        for (int i = 0; i < linearFitSize ; i++) {
            output[i] = Matrix.multiply(M, referenceXYZ[i]);
        }
        return output;
    }
    /**
     * Builds the Bradford adaptation matrix from D50 to a new white given on the same Y = 1 scale
     * as d50xyz, computing the inverse at runtime. When newIllumXYZ equals d50xyz, the diagonal is
     * all ones and the result is about the identity.
     */
    static double[][] d50toNewIlluminate(double[] newIllumXYZ) {
        // Bradford

        double[][] Ma = {{0.8951, 0.2664, -0.1614},
                {-0.7502, 1.7135, 0.0367},
                {0.0389, -0.0685, 1.0296}};
        // Ma is copied before Matrix.invert works on MaI, so the forward matrix stays available
        // for both cone responses and for the final product.
        double[][] MaI = Matrix.copy(Ma);
        Matrix.invert(MaI);
        double[] roGamBetaS = Matrix.multiply(Ma, d50xyz);
        double[] roGamBetaD = Matrix.multiply(Ma, newIllumXYZ);
        double[][] RoGamBetaIdentity = {{0, 0, 0},
                {0, 0, 0},
                {0, 0, 0}};
        for (int i = 0; i < 3; i++) {
            RoGamBetaIdentity[i][i] = roGamBetaD[i] / roGamBetaS[i];
        }

        double[][] leftM = Matrix.multiply(MaI, RoGamBetaIdentity);
        return Matrix.multiply(leftM, Ma);
    }
    /**
     * CMC l:c colour difference, in which the reference sample supplies the weights SL, SC and SH,
     * so swapping the two Lab arguments usually changes the result. l weights lightness and c
     * weights chroma, and identical inputs give 0. Example: reference (50, 0, 0), sample (51, 0,
     * 0), l = 2, c = 1 gives SL = 2.04875 / 1.8825 ≈ 1.088 and dL = 1. C1 = 0 makes the chroma and
     * hue terms vanish, so the result is 1 / (2 × 1.088) ≈ 0.459.
     */
    static double calculateDeltaECMC(float l, float c, double[] referenceLAB, double[] additionalLAB){
        double L1, L2, a1, a2, b1, b2, C1, C2, dL, da, db, dC, SC, SH, SL, T, deltaECMC, H1, F;
        L1 = referenceLAB[0];
        L2 = additionalLAB[0];
        a1 = referenceLAB[1];
        a2 = additionalLAB[1];
        b1 = referenceLAB[2];
        b2 = additionalLAB[2];
        C1 = Math.sqrt(Math.pow(a1,2) + Math.pow(b1,2));
        C2 = Math.sqrt(Math.pow(a2,2)+ Math.pow(b2,2));

        dL = (-L1 + L2);
        da = (-a1 + a2);
        db = (-b1 + b2);
        dC = (-C1 + C2);
        // The hue difference term ΔH.
        double deltaH = Math.sqrt(Math.max(0, Math.pow(da,2) + Math.pow(db,2) - Math.pow(dC,2)));
        // This is the hue angle of the reference in degrees, moved into [0, 360) because atan2
        // returns −180 to 180; a = b = 0 gives 0.
        H1 = Math.toDegrees(Math.atan2(b1, a1));
        if (H1 < 0){
            H1 = H1 + 360;
        } else if (H1 >= 360){
            H1 = H1 - 360;
        }
        // Below L = 16 a fixed SL replaces the formula, which would otherwise shrink toward 0 for
        // dark references and inflate the lightness term.
        if(L1 < 16){
            SL = 0.511;
        } else {
            SL = (0.040975*L1) / (1+0.01765*L1);
        }
        SC = ((0.0638*C1) / (1+0.0131*C1)) + 0.638;
        // T takes its form from the reference hue. Hues from 164 to 345 degrees inclusive use the
        // 168-degree cosine, and all other hues use the 35-degree one.
        if(H1 >= 164  && H1 <= 345) {
            T = 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(168 + H1)));
        } else {
            T = 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(35 + H1)));
        }
        // F grows from 0 at C1 = 0 toward 1 for vivid colours, so SH blends SC with SC·T. For a
        // neutral reference, SH equals SC.
        F = Math.sqrt((Math.pow(C1, 4)/ (Math.pow(C1, 4)+ 1900)));
        SH = SC*(F*T + 1 - F);
        double deltaECMC_1 = Math.pow((dL/(l*SL)),2);
        double deltaECMC_2 = Math.pow((dC / (c * SC)), 2);
        double deltaECMC_3 = Math.pow((deltaH / SH), 2);
        deltaECMC = Math.sqrt(deltaECMC_1+deltaECMC_2+deltaECMC_3);
        return deltaECMC;
    }
}
