/*
 * Abstract base for a contextual action mode. Subclasses supply the menu, title, subtitle and
 * custom view, and ActionModeCallback receives the create, prepare, item-click and destroy events.
 * The tag and the title-optional hint are the only state stored here.
 */
package com;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionMode {

    /**
     * Read by isTitleOptional and written by setTitleOptional; it is false until set.
     */
    public boolean titleOptionalHint;

    /**
     * Holds any caller object; this class only stores it and returns it.
     */
    public Object tag;

    public interface ActionModeCallback {

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        boolean onCreateActionMode(ActionMode mode, Menu menu);

        void onDestroyActionMode(ActionMode mode);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);
    }

    public abstract void finish();

    public abstract View getCustomView();

    public abstract Menu getMenu();

    public abstract MenuInflater getMenuInflater();

    public Object getTag() {
        return tag;
    }

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    public boolean isTitleOptional() {
        return titleOptionalHint;
    }

    public abstract boolean isUiFocusable();

    public abstract void invalidate();

    public abstract void setCustomView(View view);

    public abstract void setSubtitle(CharSequence sub);

    public abstract void setSubtitleRes(int resId);

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public abstract void setTitle(CharSequence title);

    public abstract void setTitleRes(int resId);

    public void setTitleOptional(boolean optional) {
        titleOptionalHint = optional;
    }
}
