/*
 * Subclasses EndIconDelegate for a TextInputLayout: the constructor only forwards the layout to
 * the superclass, and a() uses the inherited textInputLayout field.
 */
package com;

import com.google.android.material.textfield.TextInputLayout;

public class ClearEndIconDelegate extends EndIconDelegate
{
    public ClearEndIconDelegate(final TextInputLayout textInputLayout) {
        super(textInputLayout);
    }
    
    // Detaches the end icon listeners from the layout
    @Override
    public void a() {
        textInputLayout.setEndIconOnClickListener(null);
        textInputLayout.setEndIconOnLongClickListener(null);
    }
}
