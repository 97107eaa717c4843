package com;

/**
 * Told of the selection a SelectorFragment holds.
 */
public interface OnSelectionListener<S> {
    void onSelectionChanged(S selection);
}
