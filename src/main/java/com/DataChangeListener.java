package com;

/**
 * Told by MediaUtils after each load of the songs.
 */
public interface DataChangeListener {
    void onDataChanged();
}
