package com;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashSet;

public abstract class SelectorFragment<S> extends Fragment {

    /**
     * Insertion-ordered set: each listener is held once, and iteration follows registration order.
     */
    public final LinkedHashSet<OnSelectionListener<S>> onSelectionListeners = new LinkedHashSet<>();
}
