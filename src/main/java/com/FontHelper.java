/*
 * Holds two static helpers for text views. applyFont loads an asset typeface by file name once and
 * serves later calls from a static cache. bindErrorView empties an error label on every edit of
 * the watched field.
 */
package com;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Sets the app's fonts, kept in assets, on text views.
 */
public final class FontHelper {
    /**
     * Keyed by asset path. Nothing is ever removed, so each font is created once per process.
     */
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    private FontHelper() {
    }

    public static void applyFont(View view, String fontName) {
        // Any view that is not a TextView is ignored. EditText and Button are TextView subclasses,
        // so they do get the font.
        if (!(view instanceof TextView)) {
            return;
        }
        Typeface typeface = cache.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(view.getContext().getAssets(), fontName);
            cache.put(fontName, typeface);
        }
        ((TextView) view).setTypeface(typeface);
    }

    /** Clears the error text as soon as the name is edited. */
    public static void bindErrorView(EditText edit, final TextView errorView) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including one made in code, so setting the field's text
                // also clears the error.
                errorView.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
