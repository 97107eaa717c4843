/*
 * Base fragment for a selection of type S that keeps the listeners for selection changes in a
 * linked set, which drops duplicates and keeps insertion order.
 */
package com;

import androidx.fragment.app.Fragment;

import com.google.android.material.datepicker.OnSelectionChangedListener;

import java.util.LinkedHashSet;

public abstract class SelectorFragment<S> extends Fragment {

    public final LinkedHashSet<OnSelectionChangedListener<S>> onSelectionListeners = new LinkedHashSet<>();
}
