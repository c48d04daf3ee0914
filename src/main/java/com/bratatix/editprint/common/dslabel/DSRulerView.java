/*
 * Draws a ruler that maps values from startValue to endValue onto pixelLength pixels, along x in
 * mode 3 and along y in mode 4; any other mode draws nothing. Each whole value gets a blue tick,
 * with every tenth one full-thickness and labelled in red and the others half-thickness. A blue
 * base line runs along the bottom edge in mode 3 and the right edge in mode 4.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

public class DSRulerView extends View {
    public int mode = 0;
    /**
     * Length in pixels over which the value range is spread, starting at pixel 0; it is
     * independent of the view's own size.
     */
    public double pixelLength = 0.0;
    public double startValue = 0.0;
    public double endValue = 0.0;
    public DSRulerView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        switch (mode) {
            // ticks along the x axis
            case 3: {
                // A zero value range or a zero length leaves the ruler blank instead of dividing
                // by zero.
                if(endValue - startValue != 0 && pixelLength - 0 != 0) {
                    Paint paint = new Paint();
                    // The thickness across the ruler: the view height here and the view width in
                    // mode 4; labels use half of it as their text size.
                    double width = this.getHeight();
                    // Pixels per unit: values from 0 to 50 over 400 px give 8, so value 10 lands
                    // at 80 px.
                    double ratio = (double) (pixelLength - 0.0) / (endValue - startValue);
                    {
                        {
                            paint.setColor(Color.BLUE);
                            canvas.drawLine(0, (float) (width - 1), (float) (pixelLength - 0), (float) (width - 1), paint);
                        }
                    }
                    {
                        {
                            paint.setColor(Color.BLUE);
                            float centre = (float) (width / 2);
                            for (int n = (int) startValue; n < endValue; n++) {
                                float position = (float) (0 + (n - startValue) * ratio);
                                // Ticks at multiples of ten span the full thickness; the others
                                // start at the middle and cover only the half next to the base
                                // line.
                                if (n % 10 == 0) {
                                    canvas.drawLine(position, 0, position, (float) width, paint);
                                } else {
                                    canvas.drawLine(position, centre, position, (float) width, paint);
                                }
                            }
                            paint.setColor(Color.RED);
                            paint.setTextSize((float)(width / 2));
                            // For a non-negative start the labels begin at the multiple of ten at
                            // or below startValue: with start 13 the first label is 10, drawn at
                            // (10 - 13) * ratio, before the left edge.
                            for (int n = ((int) startValue) / 10 * 10; n < endValue; n+=10) {
                                float position = (float) (0 + (n - startValue) * ratio);
                                canvas.drawText(String.format(Locale.CHINA, "%d", n), position, (float)(width / 2), paint);
                            }
                        }
                    }
                }
                break;
            }
            // ticks along the y axis
            case 4: {
                if(endValue - startValue != 0 && pixelLength - 0 != 0) {
                    Paint paint = new Paint();
                    double width = this.getWidth();
                    double ratio = (double) (pixelLength - 0.0) / (endValue - startValue);
                    {
                        {
                            paint.setColor(Color.BLUE);
                            canvas.drawLine((float) (width - 1), 0, (float) (width - 1), (float) (pixelLength - 0), paint);
                        }
                    }
                    {
                        {
                            paint.setColor(Color.BLUE);
                            float centre = (float) (width / 2);
                            for (int n = (int) startValue; n < endValue; n++) {
                                float position = (float) (0 + (n - startValue) * ratio);
                                if (n % 10 == 0) {
                                    canvas.drawLine(0, position, (float) width, position, paint);
                                } else {
                                    canvas.drawLine(centre, position, (float) width, position, paint);
                                }
                            }
                            paint.setColor(Color.RED);
                            paint.setTextSize((float)(width / 2));
                            for (int n = ((int) startValue) / 10 * 10; n < endValue; n+=10) {
                                float position = (float) (0 + (n - startValue) * ratio);
                                // In the vertical ruler each label's baseline sits on its tick,
                                // with the text starting at the left edge.
                                canvas.drawText(String.format(Locale.CHINA, "%d", n), 0, position, paint);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
