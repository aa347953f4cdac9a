package com.tallefen.engine.utils;

public class MathHelper {

    /**
     * Limits value to [min, max]; min wins when the range is empty.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Coefficients of the parabola y = a*x^2 + b*x + c through (x1, y1), (x2, y2) and (x3, y3),
     * by Lagrange's formula. The three x values must differ.
     */
    public static QuadInterpolationCoefficients getQuadInterpolationCoefficients(int x1, int y1,
                                                                                int x2, int y2,
                                                                                int x3, int y3) {
        // Each factor is widened to double before multiplying, so large ints cannot overflow.
        // Equal x values make the denominator zero and the coefficients infinite or NaN, with no
        // exception. Example: (0,0), (1,1), (2,4) give denominator -2 and a = 1, b = 0, c = 0, so
        // y = x^2.
        double denominator = (double) (x1 - x2) * (x1 - x3) * (x2 - x3);
        double a = ((double) x3 * (y2 - y1) + (double) x2 * (y1 - y3) + (double) x1 * (y3 - y2))
                / denominator;
        double b = ((double) x3 * x3 * (y1 - y2) + (double) x2 * x2 * (y3 - y1)
                + (double) x1 * x1 * (y2 - y3)) / denominator;
        double c = ((double) x2 * x3 * (x2 - x3) * y1 + (double) x3 * x1 * (x3 - x1) * y2
                + (double) x1 * x2 * (x1 - x2) * y3) / denominator;
        return new QuadInterpolationCoefficients(a, b, c);
    }

    public static class QuadInterpolationCoefficients {
        public final double a;
        public final double b;
        public final double c;

        public QuadInterpolationCoefficients(double a, double b, double c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }
}
