// Stub standing in for the line chart view of the williamchart library (com.db.chart): the served
// williamchart lacks members the app calls. Only the members the app calls are provided.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.db.chart.model.LineSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws line sets over a shared x axis of evenly spaced points (one per label) and a value axis
 * running from a minimum to a maximum in fixed steps. Nothing is drawn until a() is called.
 */
public class LineChartView extends View {

    private final List<LineSet> sets = new ArrayList<>();

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    private DecimalFormat labelFormat = new DecimalFormat("0");
    private float minValue = 0f;
    private float maxValue = 100f;
    private float step = 10f;

    private Paint gridPaint;
    private Paint verticalGridPaint;
    private int gridRows;
    private int gridColumns;
    private int gridPoints;

    private int vertLineFreq = -1;
    private boolean shown;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStrokeWidth(density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        markerPaint.setStrokeWidth(1.5f * density);
    }

    /**
     * Sets the format of the value axis labels.
     */
    public void a(DecimalFormat format) {
        labelFormat = format;
        invalidate();
    }

    /**
     * Sets the value axis: labels from min to max every step.
     */
    public LineChartView b(int min, int max, int step) {
        minValue = min;
        maxValue = max;
        this.step = step;
        invalidate();
        return this;
    }

    /**
     * Sets the label colour.
     */
    public LineChartView b(int color) {
        labelPaint.setColor(color);
        markerPaint.setColor(color);
        invalidate();
        return this;
    }

    /**
     * Sets the axis colour.
     */
    public LineChartView c(int color) {
        axisPaint.setColor(color);
        invalidate();
        return this;
    }

    /**
     * Paint of the vertical grid lines; without it they use the grid paint.
     */
    public void setVerticalGridPaint(Paint paint) {
        verticalGridPaint = paint;
        invalidate();
    }

    /**
     * Draws a grid of rows by columns. The column lines are snapped to the nearest of points
     * evenly spaced x positions.
     */
    public void a(int rows, int columns, Paint paint, int points) {
        gridRows = rows;
        gridColumns = columns;
        gridPaint = paint;
        gridPoints = points;
        invalidate();
    }

    /**
     * Adds a set; sets are indexed in the order they are added.
     */
    public void a(LineSet set) {
        sets.add(set);
    }

    /**
     * The sets, in the order they were added.
     */
    public List<LineSet> getData() {
        return sets;
    }

    /**
     * Shows the chart.
     */
    public void a() {
        shown = true;
        invalidate();
    }

    /**
     * Gives the set at index new values. Does not redraw, so it may be called off the UI thread.
     */
    public void a(int index, float[] values) {
        // A values array whose length differs from the set's current one is accepted in this stub,
        // unlike williamchart, where updating a set's values with a different number of entries
        // throws an IllegalArgumentException.
        sets.get(index).setValues(values);
    }

    /**
     * Redraws the chart.
     */
    public void b() {
        invalidate();
    }

    /**
     * Redraws the chart after the set at index changed.
     */
    public void a(int index) {
        invalidate();
    }

    /**
     * Draws a vertical marker at this frequency, placed on the frequency scale read from the labels.
     */
    public void setVertLineFreq(int hz) {
        vertLineFreq = hz;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown || maxValue <= minValue) {
            return;
        }
        String[] labels = sets.isEmpty() ? new String[0] : sets.get(0).getLabels();
        int points = sets.isEmpty() ? 0 : sets.get(0).getValues().length;
        float gap = 4 * density;
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        // Value labels decide the left margin
        List<Float> axisValues = new ArrayList<>();
        if (step > 0) {
            for (float v = minValue; v <= maxValue + step / 1000f; v += step) {
                axisValues.add(v);
            }
        } else {
            axisValues.add(minValue);
            axisValues.add(maxValue);
        }
        float labelWidth = 0;
        for (float v : axisValues) {
            labelWidth = Math.max(labelWidth, labelPaint.measureText(labelFormat.format(v)));
        }
        float left = getPaddingLeft() + labelWidth + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float top = getPaddingTop() + textHeight / 2;
        float bottom = getHeight() - getPaddingBottom() - textHeight - gap;
        if (right <= left || bottom <= top) {
            return;
        }

        // Grid
        if (gridPaint != null) {
            for (int r = 0; r <= gridRows && gridRows > 0; r++) {
                float y = top + (bottom - top) * r / gridRows;
                canvas.drawLine(left, y, right, y, gridPaint);
            }
            Paint vertical = verticalGridPaint != null ? verticalGridPaint : gridPaint;
            for (int c = 0; c <= gridColumns && gridColumns > 0; c++) {
                int point = Math.round((float) c * (gridPoints - 1) / gridColumns);
                float x = xAt(point, gridPoints, left, right);
                canvas.drawLine(x, top, x, bottom, vertical);
            }
        }

        // Sets, each as a line over its points with an optional fill beneath
        for (LineSet set : sets) {
            float[] values = set.getValues();
            int n = values.length;
            if (n == 0) {
                continue;
            }
            path.reset();
            for (int i = 0; i < n; i++) {
                float x = xAt(i, n, left, right);
                float y = yAt(values[i], top, bottom);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.isFilled()) {
                Path fill = new Path(path);
                fill.lineTo(xAt(n - 1, n, left, right), bottom);
                fill.lineTo(left, bottom);
                fill.close();
                fillPaint.setColor(set.getFillColor());
                canvas.drawPath(fill, fillPaint);
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getThickness() * density);
            canvas.drawPath(path, linePaint);
        }

        // Vertical marker
        if (vertLineFreq > 0) {
            float index = frequencyIndex(labels, vertLineFreq);
            if (index >= 0 && index <= points - 1) {
                float x = xAt(index, points, left, right);
                canvas.drawLine(x, top, x, bottom, markerPaint);
            }
        }

        // Axes
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        canvas.drawLine(left, top, left, bottom, axisPaint);

        // Value labels, right aligned left of the axis
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        for (float v : axisValues) {
            float y = yAt(v, top, bottom) + textHeight / 2 - fm.descent;
            canvas.drawText(labelFormat.format(v), left - gap, y, labelPaint);
        }

        // Point labels, centred under their point and kept inside the view; a label that would
        // overlap the one drawn before it is skipped
        labelPaint.setTextAlign(Paint.Align.LEFT);
        float baseline = bottom + gap - fm.ascent;
        float drawnEnd = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            if (label == null || label.isEmpty()) {
                continue;
            }
            float w = labelPaint.measureText(label);
            float x = xAt(i, labels.length, left, right) - w / 2;
            x = Math.max(0, Math.min(x, getWidth() - w));
            if (x < drawnEnd + gap) {
                continue;
            }
            canvas.drawText(label, x, baseline, labelPaint);
            drawnEnd = x + w;
        }
    }

    private float xAt(float index, int count, float left, float right) {
        if (count <= 1) {
            return left;
        }
        return left + (right - left) * index / (count - 1);
    }

    private float yAt(float value, float top, float bottom) {
        float v = Math.max(minValue, Math.min(maxValue, value));
        return top + (bottom - top) * (maxValue - v) / (maxValue - minValue);
    }

    /**
     * Point index of a frequency, from the first and last labels that start with a number. The
     * scale between them is taken as logarithmic when both are positive, else linear.
     */
    private float frequencyIndex(String[] labels, int hz) {
        int firstIndex = -1;
        int lastIndex = -1;
        float firstValue = 0;
        float lastValue = 0;
        for (int i = 0; i < labels.length; i++) {
            float value = leadingNumber(labels[i]);
            if (Float.isNaN(value)) {
                continue;
            }
            if (firstIndex < 0) {
                firstIndex = i;
                firstValue = value;
            }
            lastIndex = i;
            lastValue = value;
        }
        if (firstIndex < 0 || lastIndex == firstIndex || firstValue == lastValue) {
            return -1;
        }
        float fraction;
        if (firstValue > 0 && lastValue > 0) {
            fraction = (float) (Math.log(hz / firstValue) / Math.log(lastValue / firstValue));
        } else {
            fraction = (hz - firstValue) / (lastValue - firstValue);
        }
        return firstIndex + fraction * (lastIndex - firstIndex);
    }

    private static float leadingNumber(String label) {
        if (label == null) {
            return Float.NaN;
        }
        int end = 0;
        while (end < label.length() && (Character.isDigit(label.charAt(end)) || label.charAt(end) == '.')) {
            end++;
        }
        if (end == 0) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(label.substring(0, end));
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

}
