package com.welnemex.framework.web.chroma;

/**
 * One calibration record of a Chroma module: its red, green and blue sense counts.
 */
public class CalibrationItem {
    private final Integer redSense;
    private final Integer greenSense;
    private final Integer blueSense;

    public CalibrationItem(int redSense, int greenSense, int blueSense) {
        this.redSense = redSense;
        this.greenSense = greenSense;
        this.blueSense = blueSense;
    }

    public Integer getRedSense() {
        return redSense;
    }

    public Integer getGreenSense() {
        return greenSense;
    }

    public Integer getBlueSense() {
        return blueSense;
    }

    public double[] toArray() {
        return new double[]{redSense, greenSense, blueSense};
    }
}
