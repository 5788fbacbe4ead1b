/*
 * A mutable holder that pairs an Android Typeface with a size. MovinFontFamily always creates it
 * with size 10.0.
 */
package com.dalrovex.maps;

import android.graphics.Typeface;

public class MovinFont {
    private Typeface fontStyle;
    private double fontSize;

    public MovinFont(Typeface fontStyle, double fontSize) {
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
    }

    public Typeface getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(Typeface fontStyle) {
        this.fontStyle = fontStyle;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }
}
