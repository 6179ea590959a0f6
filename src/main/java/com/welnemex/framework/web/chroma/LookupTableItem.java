/*
 * Holds one immutable row of a batch lookup table: a Lab point l, a, b and the L, a and b
 * corrections measured there. ChromaService fills these with a default Gson from the web service's
 * batch JSON, so the field names must match that JSON's keys.
 */
package com.welnemex.framework.web.chroma;

/**
 * One row of a Chroma batch's lookup table: a Lab point and the correction (delta) measured there.
 */
public class LookupTableItem {
    /**
     * The fields are boxed, so a key missing from the JSON stays null rather than 0.
     */
    private final Double l;
    private final Double a;
    private final Double b;
    private final Double deltaL;
    private final Double deltaA;
    private final Double deltaB;

    public LookupTableItem(double l, double a, double b, double deltaL, double deltaA, double deltaB) {
        this.l = l;
        this.a = a;
        this.b = b;
        this.deltaL = deltaL;
        this.deltaA = deltaA;
        this.deltaB = deltaB;
    }

    public Double getL() {
        return l;
    }

    public Double getA() {
        return a;
    }

    public Double getB() {
        return b;
    }

    public Double getDeltaL() {
        return deltaL;
    }

    public Double getDeltaA() {
        return deltaA;
    }

    public Double getDeltaB() {
        return deltaB;
    }
}
