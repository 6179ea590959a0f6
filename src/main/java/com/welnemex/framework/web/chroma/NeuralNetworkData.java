/*
 * Runs a forward pass. It starts from the input vector, feeds each layer's output into the next,
 * and returns the last layer's values. The network's shape comes from the arrays: one layer per
 * weights entry and one neuron per row within it.
 */
package com.welnemex.framework.web.chroma;

/**
 * A Chroma batch's trained correction network: fully connected layers, sigmoid on the hidden
 * layers, linear output.
 */
public class NeuralNetworkData {
    private final double[][][] weights;
    private final double[][] biases;

    /**
     * weights[layer][neuron][input], biases[layer][neuron].
     */
    public NeuralNetworkData(double[][][] weights, double[][] biases) {
        this.weights = weights;
        this.biases = biases;
    }

    public double[] predict(double[] input) {
        double[] values = input;
        for (int layer = 0; layer < weights.length; layer++) {
            // A layer's width is its number of weight rows, and its inputs are the previous
            // layer's outputs.
            double[] next = new double[weights[layer].length];
            for (int n = 0; n < next.length; n++) {
                double sum = biases[layer][n];
                for (int i = 0; i < values.length; i++) {
                    sum += weights[layer][n][i] * values[i];
                }
                // Every layer except the last applies the sigmoid, so a sum of 0 gives 0.5. The
                // last layer returns its sum unchanged.
                next[n] = layer < weights.length - 1 ? 1 / (1 + Math.exp(-sum)) : sum;
            }
            values = next;
        }
        // With no layers, the input array itself is returned.
        return values;
    }
}
