// Stub standing in for the line data set of the williamchart library (com.db.chart): the served
// williamchart lacks members the app calls. Only the members the app calls are provided.
package com.db.chart.model;

import android.graphics.Color;

/**
 * One line of a LineChartView: a value per point, one label per point, and how the line is drawn.
 */
public class LineSet {

    private final String[] labels;

    private float[] values;

    private int color = Color.BLACK;

    /**
     * Line thickness in dp.
     */
    private float thickness = 2f;

    private boolean filled;

    private int fillColor;

    public LineSet(String[] labels, float[] values) {
        // Labels and values of different lengths are accepted in this stub, unlike williamchart,
        // whose LineSet constructor throws an IllegalArgumentException when the two arrays differ
        // in size.
        this.labels = labels;
        this.values = values;
    }

    /**
     * Sets the line colour.
     */
    public LineSet d(int color) {
        this.color = color;
        return this;
    }

    /**
     * Sets the line thickness in dp.
     */
    public LineSet b(float thickness) {
        this.thickness = thickness;
        return this;
    }

    /**
     * Fills the area between the line and the bottom of the value axis with this colour.
     */
    public LineSet e(int fillColor) {
        this.filled = true;
        this.fillColor = fillColor;
        return this;
    }

    public String[] getLabels() {
        return labels;
    }

    public float[] getValues() {
        return values;
    }

    public void setValues(float[] values) {
        this.values = values;
    }

    public int getColor() {
        return color;
    }

    public float getThickness() {
        return thickness;
    }

    public boolean isFilled() {
        return filled;
    }

    public int getFillColor() {
        return fillColor;
    }

}
