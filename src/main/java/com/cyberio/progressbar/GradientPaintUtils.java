package com.cyberio.progressbar;

import java.awt.Color;
import java.awt.Paint;
import java.lang.reflect.Constructor;

class GradientPaintUtils {
    /**
     * These stay null when the class or constructor can't be found. The factory methods then
     * return a solid color instead.
     */
    static Constructor radialGradientPaintConstructor = null;
    static Constructor linearGradientPaintConstructor = null;

    static {
        // java.awt.RadialGradientPaint is looked up reflectively as it may be missing
        try {
            // A null loader means the bootstrap loader. The expected signature is (centerX,
            // centerY, radius, float[] fractions, Color[] colors).
            radialGradientPaintConstructor = Class.forName("java.awt.RadialGradientPaint", true, null).getConstructor(float.class, float.class, float.class, float[].class, Color[].class);
        } catch (Exception ignored) {
        }

        // java.awt.LinearGradientPaint is looked up reflectively as it may be missing
        try {
            linearGradientPaintConstructor = Class.forName("java.awt.LinearGradientPaint", true, null).getConstructor(float.class, float.class, float.class, float.class, float[].class, Color[].class);
        } catch (Exception ignored) {
        }
    }

    /**
     * colors must be non-empty, even for the fallback.
     */
    static Paint createRadialGradientPaint(float centerX, float centerY, float radius, float[] fractions, Color[] colors) {
        // Falls back to the last color when java.awt.RadialGradientPaint is unavailable
        try {
            if (radialGradientPaintConstructor != null)
                return (Paint)radialGradientPaintConstructor.newInstance(centerX, centerY, radius, fractions, colors);
        } catch (Exception ignored) {
        }
        // The last color is the gradient's outer edge, so a flat fill matches the rim.
        return colors[colors.length-1];
    }

    static Paint createLinearGradientPaint(float startX, float startY, float endX, float endY, float[] fractions, Color[] colors) {
        // Falls back to the first color when java.awt.LinearGradientPaint is unavailable
        try {
            if (linearGradientPaintConstructor != null)
                return (Paint)linearGradientPaintConstructor.newInstance(startX, startY, endX, endY, fractions, colors);
        } catch (Exception ignored) {
        }
        // The first color is the gradient's start.
        return colors[0];
    }
}
