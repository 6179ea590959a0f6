/*
 * Pins down the colour maths with fixed numbers: Lab, XYZ and sRGB conversions at known white
 * points and primaries, and ΔE2000 against reference pairs in both orders. It also checks the sign
 * of the hue difference across 180 degrees and the parsing and ranking of colour tables. Readings
 * are anonymous VTRGBCReading subclasses whose initializer sets d65LAB or d50LAB directly. Tables
 * are name,L,a,b text lines handed to ChromaMatchLookupTable as bytes.
 */
package com.welnemex.framework.node.reading;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchLookupTable;
import com.welnemex.framework.web.chroma.Lab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the Chroma jobs rest on: colour conversions, CIEDE2000 and the best-match order. */
@RunWith(RobolectricTestRunner.class)
public class ColorRulesTest {

    @Test
    public void conversionsGiveKnownValues() {
        // sRGB red and the white points.
        assertArrayEquals(new double[]{53.24, 80.09, 67.20}, ColorConverter.xyz2Lab(41.246, 21.267, 1.933, true), 0.01);
        // The boolean picks the reference white: true works in D65, as the red above shows, and
        // false works in D50, where the D50 white gives L 100 with a and b at 0.
        assertArrayEquals(new double[]{100, 0, 0}, ColorConverter.xyz2Lab(96.422, 100, 82.521, false), 1e-6);
        // Worked: L 50 gives Y = ((50 + 16) / 116)^3 * 100 = 18.419. X and Z are Y scaled by the
        // D50 white: 0.96422 gives 17.759 and 0.82521 gives 15.199.
        assertArrayEquals(new double[]{17.759, 18.419, 15.199}, ColorConverter.d50lab2xyz(50, 0, 0), 0.001);
        assertArrayEquals(new double[]{50, 20, -30}, ColorConverter.xyz2Lab(ColorConverter.d50lab2xyz(50, 20, -30)[0],
                ColorConverter.d50lab2xyz(50, 20, -30)[1], ColorConverter.d50lab2xyz(50, 20, -30)[2], false), 1e-6);
        assertArrayEquals(new double[]{95.047, 100, 108.883}, ColorConverter.d65lab2xyz(new double[]{100, 0, 0}), 0.001);
        // sRGB comes out on a 0 to 1 scale, so red is 1, 0, 0 and the D65 white is 1, 1, 1.
        assertArrayEquals(new double[]{1, 0, 0}, ColorConverter.xyz2sRGB(41.246, 21.267, 1.933, true), 0.002);
        assertArrayEquals(new double[]{1, 1, 1}, ColorConverter.xyz2sRGB(95.047, 100, 108.883, true), 0.001);
        assertArrayEquals(new double[]{96.422, 100, 82.521}, ColorConverter.d65Tod50(95.047, 100, 108.883), 0.01);
        assertArrayEquals(new double[]{95.047, 100, 108.883}, ColorConverter.d50Tod65(96.422, 100, 82.521), 0.01);
    }

    @Test
    public void deltaE2000MatchesSharmasTestData() {
        // Each row holds two Lab colours and their expected ΔE2000.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, -1.3802, -84.2814, 50, 0, -82.7485, 1.0000},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.4900, -0.0010, 50, -2.4900, 0.0009, 7.1792},
                {50, 2.5, 0, 50, 3.1736, 0.5854, 1.0000},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
                {63.0109, -31.0961, -5.8663, 62.8187, -29.7946, -4.0864, 1.2630},
                {90.8027, -2.0831, 1.4410, 91.1528, -1.6435, 0.0447, 1.4441}};
        for (double[] p : pairs) {
            assertEquals(p[6], VTRGBCReading.deltaE2000(p[0], p[1], p[2], p[3], p[4], p[5]), 1e-4);
            // Swapping the colours must give the same value.
            assertEquals(p[6], VTRGBCReading.deltaE2000(p[3], p[4], p[5], p[0], p[1], p[2]), 1e-4);
        }
    }

    @Test
    public void hueShiftTakesTheShorterTurnAcross180Degrees() {
        // Two bluish greens at hues 179 and 181 degrees (atan2 gives the second as -179).
        VTRGBCReading at179 = d65(50, -10, 0.17), at181 = d65(50, -10, -0.17);
        // Index 2 is the hue difference. Going from 179 to 181 must be the positive 2-degree turn
        // rather than -358, and swapping the readings flips the sign.
        assertTrue(at179.calculateDeltaLCH(at179, at181)[2] > 0);
        assertTrue(at179.calculateDeltaLCH(at181, at179)[2] < 0);
        // Mirrored to a = 10, the hues sit at about -0.97 and 0.97 degrees, with no wrap, and the
        // difference must also come out positive.
        assertTrue(at179.calculateDeltaLCH(d65(50, 10, -0.17), d65(50, 10, 0.17))[2] > 0);
    }

    private static VTRGBCReading d65(double l, double a, double b) {
        return new VTRGBCReading(new Date(), 0, null, null) {{
            d65LAB = new double[]{l, a, b};
        }};
    }

    @Test
    public void colourSetTablesParseWithEitherLineEnding() {
        String table = "Red,41.2,58.1,37.4\nBlue,58.9,-10.2,-36.5\nGrey,60,-1,5\n";
        for (String text : new String[]{table, table.replace("\n", "\r\n")}) {
            List<Lab> labs = new ChromaMatchLookupTable("cs", text.getBytes(StandardCharsets.UTF_8), 7, "cs", 0).getLookupTable();
            assertEquals(3, labs.size());
            assertEquals("Blue", labs.get(1).getName());
            assertArrayEquals(new double[]{58.9, -10.2, -36.5}, new double[]{labs.get(1).getD50L(), labs.get(1).getD50a(), labs.get(1).getD50b()}, 0);
            // The last number of the last row must read 5 under both line endings.
            assertEquals(5, labs.get(2).getD50b(), 0);
        }
    }

    @Test
    public void bestMatchesAreTheClosestInAscendingDeltaE() {
        String table = "Far,20,40,40\nNear,50,1,1\nNearest,50,0.2,0\nMiddle,55,-5,3\n";
        ChromaMatchLookupTable lut = new ChromaMatchLookupTable("cs", table.getBytes(StandardCharsets.UTF_8), 7, "cs", 0);
        VTRGBCReading reading = new VTRGBCReading(new Date(), 0, null, null) {{
            // Only d50LAB is set, and the table columns are read as D50 values.
            d50LAB = new double[]{50, 0, 0};
        }};
        ArrayList<ChromaMatchColor> matches = lut.findBestMatches(reading, 3);
        assertEquals("[Nearest, Near, Middle]", matches.toString());
        assertTrue(matches.get(0).getDeltaE() < matches.get(1).getDeltaE() && matches.get(1).getDeltaE() < matches.get(2).getDeltaE());
        // Near's stored ΔE equals deltaE2000 of the reading (50, 0, 0) against Near's (50, 1, 1).
        assertEquals(VTRGBCReading.deltaE2000(50, 0, 0, 50, 1, 1), matches.get(1).getDeltaE(), 1e-12);
        assertEquals(0, lut.findBestMatches(reading, 0).size());
        // A colour as far off as one kept leaves the kept ones in place.
        String twins = "Near,50,1,1\nMiddle,55,-5,3\nNear again,50,1,1\nFar,20,40,40\n";
        // "Near again" ties with Near, so second place goes to Middle and the later twin is
        // dropped.
        assertEquals("[Near, Middle]", new ChromaMatchLookupTable("cs", twins.getBytes(StandardCharsets.UTF_8), 7, "cs", 0).findBestMatches(reading, 2).toString());
    }
}
