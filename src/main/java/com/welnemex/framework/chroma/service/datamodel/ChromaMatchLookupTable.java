/*
 * Keeps a raw lookup table of named D50 Lab colors as text bytes, with its web ID, color set ID,
 * batch and a seconds timestamp. It finds the table entries closest to a sensor reading.
 * getLookupTable parses the bytes again on every call. findBestMatches walks that parsed list,
 * scores each entry with deltaE2000 against the reading, and keeps the smallest deltas in a
 * deltaE-ordered set capped at colorLimit.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.util.Log;

import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.chroma.Lab;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class ChromaMatchLookupTable {
    private final String webID;
    private final String colorsetWebID;
    private final long updateAtTimestamp;
    /**
     * Text of "name,L,a,b" lines, each ended by '\n'. The constructor stores the given array
     * itself, and getRawLookupTable hands back that same reference.
     */
    private final byte[]  lut;
    private final int batch;

    public ChromaMatchLookupTable(String webID, byte[] lut, int batch, String colorsetWebID, long updateAtTimestamp){
        this.webID = webID;
        this.batch = batch;
        this.colorsetWebID = colorsetWebID;
        this.updateAtTimestamp = updateAtTimestamp;
        this.lut = lut;
    }

    public byte[] getRawLookupTable(){
        return lut;
    }

    public List<Lab> getLookupTable(){
        List<Lab>  temp = new ArrayList<>();
        addAllLabItems(lut, temp);
        return temp;
    }

    // Parses "name,L,a,b" lines separated by line breaks into D50 Lab items.
    private void  addAllLabItems(final byte[] lutArray, List<Lab> destination){
        // Counts bytes since the last newline to slice out each line. For "ab\ncd\n", the first
        // slice is "ab" and the second is "\ncd", which still includes the earlier newline; trim
        // removes it. Text after the final '\n' is never parsed, and a non-numeric L, a or b
        // throws NumberFormatException.
        int bytesSinceLineBreak = 0;
        for(int i = 1; i < lutArray.length; i++){
            if ( (char)lutArray[i] == '\n'){
                final String[] contents = new String(lutArray, i - bytesSinceLineBreak - 1, bytesSinceLineBreak + 1).trim().split(",");
                bytesSinceLineBreak = 0;
                if (contents.length < 4){
                    Log.w("Node.Android.Framework", "Invalid LUT Line");
                    continue;
                }
                double d50_L = Double.parseDouble(contents[1]);
                double d50_a = Double.parseDouble(contents[2]);
                double d50_b = Double.parseDouble(contents[3]);
                destination.add(new Lab(contents[0], d50_L, d50_a, d50_b));
                continue;
            }
            bytesSinceLineBreak++;
        }
    }

    public  String getWebID() {
        return webID;
    }

    public int getBatch(){
        return batch;
    }

    public String getColorsetWebID(){
        return colorsetWebID;
    }

    public long getUpdateAtTimestamp(){
        return updateAtTimestamp;
    }

    public Date getUpdateAtDate(){
        // The stored timestamp is in seconds, and Date expects milliseconds.
        return new Date(updateAtTimestamp * 1000);
    }


    public ArrayList<ChromaMatchColor> findBestMatches(VTRGBCReading vtReading, int colorLimit){
        // Ordering uses deltaE alone, so a candidate whose deltaE equals a kept entry's counts as
        // a duplicate and add rejects it.
        TreeSet<ChromaMatchColor> resultCandidates =  new TreeSet<ChromaMatchColor>(new Comparator<ChromaMatchColor>() {
            @Override
            public int compare(ChromaMatchColor lhs, ChromaMatchColor rhs) {
                return Double.compare(lhs.getDeltaE(), rhs.getDeltaE());
            }
        });



        // 1. Get the floating point Lab lookup table.
        List<Lab> items = getLookupTable();

        // 2. Iterate all the values and insert each result into the resultCandidate set if needed.
        for (Lab item : items) {
            final double deltaE = VTRGBCReading.deltaE2000(vtReading, item);
            ChromaMatchColor anotherGoodChromaMatch = new ChromaMatchColor(ColorConverter.d50LabToColor(item), item.getName(), deltaE);
            // With colorLimit zero or below, this branch is never taken, and ceiling on the empty
            // set returns null. The result is then empty.
            if (resultCandidates.size() < colorLimit) {
                resultCandidates.add(anotherGoodChromaMatch);
            } else {
                // A non-null ceiling means some kept entry has a deltaE at least as large as this
                // candidate's. Only then is the candidate added and, if the set takes it, the
                // largest entry evicted, keeping the size at colorLimit.
                final ChromaMatchColor ceilingMatch = resultCandidates.ceiling(anotherGoodChromaMatch);
                if (ceilingMatch != null && resultCandidates.add(anotherGoodChromaMatch)) {
                    // For example, with colorLimit 2 and kept deltas 1.0 and 3.0, a 2.0 candidate
                    // has ceiling 3.0, is added, and 3.0 is evicted. A 4.0 candidate has no
                    // ceiling and is skipped. A 3.0 candidate is rejected by add, so nothing is
                    // evicted.
                    final ChromaMatchColor wortstMatch = resultCandidates.descendingIterator().next();
                    resultCandidates.remove(wortstMatch);
                }
            }
        }
        // The list is in ascending deltaE order, best match first.
        return new ArrayList<ChromaMatchColor>(resultCandidates);
    }
}
