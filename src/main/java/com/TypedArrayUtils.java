/*
 * Static helpers that each read one attribute at an index of a TypedArray or TintTypedArray,
 * trying several sources in turn. Where a resource id is present, AppCompatResources resolves it
 * first; the array's own getter handles what remains. Recycling the passed array is left to the
 * caller.
 */
package com;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

public class TypedArrayUtils
{

    /**
     * A non-null drawable from AppCompatResources.getDrawable wins. If the attribute is unset, holds id 0,
     * or that call yields null, the array's own getDrawable decides.
     */
    public static Drawable getDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                final Drawable d = AppCompatResources.getDrawable(context, resourceId);
                if (d != null) {
                    return d;
                }
            }
        }
        return a.getDrawable(index);
    }
    
    /**
     * Returns null when the attribute is unset or holds id 0; otherwise it returns a new
     * TextAppearance built from that id.
     */
    public static TextAppearance getTextAppearance(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }
    
    public static int getIndexOrDefault(TypedArray a, int primary, int fallback) {
        // Chooses which index to read: primary when it has a value, otherwise fallback, even if
        // fallback is unset too.
        return (!a.hasValue(primary)) ? fallback : primary;
    }
    
    public static int getDimensionPixelSize(Context context, TypedArray a, int index, int fallback) {
        final TypedValue typedValue = new TypedValue();
        // A theme attribute reference is resolved against the current theme
        if (a.getValue(index, typedValue) && typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
            // The one-element array holds the referenced attribute id, so index 0 reads it. It is
            // recycled before returning, and fallback is used when the theme lacks that attribute.
            final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[] { typedValue.data });
            final int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(0, fallback);
            obtainStyledAttributes.recycle();
            return dimensionPixelSize;
        }
        // Plain values, or no value at all, go to the array's getter with the same fallback.
        return a.getDimensionPixelSize(index, fallback);
    }

    /**
     * Follows the same order as getDrawable. On API 15 and lower, a plain color is first wrapped
     * as a single-color list, with -1 meaning no color so the call falls through to
     * getColorStateList.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList c = AppCompatResources.getColorStateList(context, resourceId);
                if (c != null) {
                    return c;
                }
            }
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            final int color = a.getColor(index, -1);
            if (color != -1) {
                return ColorStateList.valueOf(color);
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * The TintTypedArray overload takes the same steps in the same order as the TypedArray one.
     */
    public static ColorStateList getColorStateList(Context context, TintTypedArray tintTypedArray, int index) {
        if (tintTypedArray.hasValue(index)) {
            final int resourceId = tintTypedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList c = AppCompatResources.getColorStateList(context, resourceId);
                if (c != null) {
                    return c;
                }
            }
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            final int color = tintTypedArray.getColor(index, -1);
            if (color != -1) {
                return ColorStateList.valueOf(color);
            }
        }
        return tintTypedArray.getColorStateList(index);
    }
}
