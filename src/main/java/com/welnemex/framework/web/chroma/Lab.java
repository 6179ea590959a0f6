/*
 * Holds an immutable named colour with its Lab coordinates under the D50 illuminant. L is stored
 * as a primitive, while a and b are boxed, so their getters return Double objects.
 */
package com.welnemex.framework.web.chroma;

/**
 * A named colour as D50 Lab.
 */
public class Lab {
    private final String name;
    private final double d50L;
    private final Double d50a;
    private final Double d50b;

    public Lab(String name, double d50L, double d50a, double d50b) {
        this.name = name;
        this.d50L = d50L;
        this.d50a = d50a;
        this.d50b = d50b;
    }

    public String getName() {
        return name;
    }

    public double getD50L() {
        return d50L;
    }

    public Double getD50a() {
        return d50a;
    }

    public Double getD50b() {
        return d50b;
    }
}
