package com;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Base of the end icon behaviours of a TextInputLayout; each subclass sets up or clears the icon
 * of the layout it is given.
 */
public abstract class EndIconDelegate {
    public final TextInputLayout textInputLayout;

    public EndIconDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    public abstract void a();
}
