/*
 * Reads a text-appearance style once into final fields (size, colours, style, font family, shadow)
 * and applies them to a TextPaint. The typeface is the mutable state. updateTypeface fills it from
 * the family name or a generic family, and loadFontSync or loadFontAsync may replace it with a
 * font resource. fontResolved records that resolution has ended, so later calls reuse the result.
 * updateDrawState picks the synchronous or asynchronous path from TextAppearanceConfig, then sets
 * the text and shadow colours from the paint's drawable state.
 */
package com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import com.google.android.material.R;
import com.google.android.material.resources.TextAppearanceConfig;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class TextAppearance {
    private static final String TAG = "TextAppearance";

    public final ColorStateList textColor;
    public final float textSize;
    public final String fontFamily;
    public final int fontType;
    public final int fontFamilyResId;
    public final int textStyle;

    /**
     * Null until first resolved. Once set, updateTypeface leaves it alone, and only a loaded font
     * resource replaces it.
     */
    @Nullable public Typeface typeface;

    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;

    /**
     * Set when a font-resource load has succeeded or failed, or when there was nothing to fetch.
     * It stops further loads and makes loadFontAsync answer at once.
     */
    public boolean fontResolved = false;

    public TextAppearance(Context context, @StyleRes int id) {
        @SuppressLint("ResourceType") TypedArray a =
                context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        textSize = a.getDimension(R.styleable.TextAppearance_android_textSize, 0);
        this.textColor =
                TypedArrayUtils.getColorStateList(
                        context, a, R.styleable.TextAppearance_android_textColor);
        TypedArrayUtils.getColorStateList(context, a, R.styleable.TextAppearance_android_textColorHint);
        TypedArrayUtils.getColorStateList(context, a, R.styleable.TextAppearance_android_textColorLink);
        textStyle = a.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
        // The default of 1 makes updateTypeface fall back to sans-serif when no family name
        // resolves.
        fontType = a.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // One of the two fontFamily attributes is chosen, and that single index then gives both a
        // resource ID and a string. For a plain family name that is not a reference, the ID stays
        // 0, which later means there is no font resource to load.
        int fontFamilyIndex =
                TypedArrayUtils.getIndexOrDefault(
                        a,
                        R.styleable.TextAppearance_fontFamily,
                        R.styleable.TextAppearance_android_fontFamily);
        fontFamilyResId = a.getResourceId(fontFamilyIndex, 0);
        fontFamily = a.getString(fontFamilyIndex);
        a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor =
                TypedArrayUtils.getColorStateList(context, a, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
        shadowDy = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
        shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
        // The TypedArray has to be recycled once; every attribute has been read into a field by
        // this point.
        a.recycle();
    }

    public Typeface getFont() {
        updateTypeface();
        return typeface;
    }

    @Nullable
    public Typeface loadFontSync(Context context) {
        // A resolved font is returned as is, so a font that was already loaded, or already failed,
        // is not fetched again here.
        if (fontResolved) {
            return typeface;
        }

        // A restricted context skips the resource lookup and goes straight to the name-based or
        // generic fallback below.
        if (!context.isRestricted()) {
            try {
                typeface = ResourcesCompat.getFont(context, fontFamilyResId);
                if (typeface != null) {
                    // The loaded family is re-created with textStyle, so a bold or italic style
                    // selects the matching face where the family has one.
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (Resources.NotFoundException e) {
                // Font not available; the fallback will be used.
            } catch (UnsupportedOperationException e) {
                // Font loading not supported; the fallback will be used.
            } catch (Exception e) {
                Log.d(TAG, "Error loading font " + fontFamily, e);
            }
        }

        // When the load failed or was skipped, this fills typeface from the family name or a
        // generic family. fontResolved is set even after a failure, so the load is not retried.
        updateTypeface();
        fontResolved = true;
        return typeface;
    }

    public void updateDrawStateWithFont(
            Context context, final TextPaint tp, final TextAppearanceFontCallback callback) {

        // The paint gets the current, possibly fallback, typeface straight away. The wrapper
        // callback applies the fetched font to the same paint when it arrives, then forwards the
        // result to the caller's callback.
        applyFontToPaint(tp, getFont());
        loadFontAsync(
                context,
                new TextAppearanceFontCallback() {
                    @Override
                    public void onFontRetrievalFailed(int reason) {
                        callback.onFontRetrievalFailed(reason);
                    }
                    @Override
                    public void onFontRetrieved(@NonNull Typeface font, boolean fontResolvedSynchronously) {
                        applyFontToPaint(tp, font);
                        callback.onFontRetrieved(font, fontResolvedSynchronously);
                    }
                });
    }

    public void loadFontAsync(Context context, final TextAppearanceFontCallback callback) {
        // Both branches leave typeface holding the best font available now, so the early return
        // below has one to hand over.
        if (TextAppearanceConfig.shouldLoadFontSynchronously()) {
            loadFontSync(context);
        } else {
            updateTypeface();
        }

        // A zero resource ID (no font resource, or a plain family name) has nothing to fetch, so
        // the callback receives the current typeface synchronously.
        if (fontFamilyResId == 0) {
            // Nothing to fetch
            fontResolved = true;
        }

        if (fontResolved) {
            // Just return with the current typeface
            callback.onFontRetrieved(typeface, true);
            return;
        }

        try {
            // With a null handler, ResourcesCompat runs the callback on the main thread.
            ResourcesCompat.getFont(
                    context,
                    fontFamilyResId,
                    new ResourcesCompat.FontCallback() {
                        @Override
                        public void onFontRetrieved(@NonNull Typeface font) {
                            // Success and failure both set fontResolved, so a later loadFontAsync
                            // returns at once instead of fetching again.
                            typeface = Typeface.create(font, textStyle);
                            fontResolved = true;
                            callback.onFontRetrieved(typeface, /* fontResolvedSynchronously= */ false);
                        }

                        @Override
                        public void onFontRetrievalFailed(int errorCode) {
                            fontResolved = true;
                            callback.onFontRetrievalFailed(errorCode);
                        }
                    },
                    null);
        } catch (Resources.NotFoundException e) {
            // Font resource not found; the fallback stays in use.
            fontResolved = true;
            callback.onFontRetrievalFailed(FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        } catch (Exception e) {
            // Any other error is logged and reported as a load error rather than thrown, and the
            // fallback typeface stays in place.
            Log.d(TAG, "Error loading font " + fontFamily, e);
            fontResolved = true;
            callback.onFontRetrievalFailed(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
    }

    public void updateDrawState(Context context, TextPaint tp, TextAppearanceFontCallback callback) {
        updateDrawStateInternal(context, tp, callback);
        // Colours are resolved against the paint's drawableState. A null list falls back to black
        // text, or to a transparent shadow, which draws nothing visible.
        ColorStateList textColor = this.textColor;
        tp.setColor(
                textColor != null
                        ? textColor.getColorForState(tp.drawableState, textColor.getDefaultColor())
                        : Color.BLACK);
        ColorStateList shadowColor = this.shadowColor;
        tp.setShadowLayer(
                shadowRadius,
                shadowDx,
                shadowDy,
                shadowColor != null
                        ? shadowColor.getColorForState(tp.drawableState, shadowColor.getDefaultColor())
                        : Color.TRANSPARENT);
    }

    public void updateDrawStateInternal(Context context, TextPaint tp, TextAppearanceFontCallback callback) {
        // In synchronous mode the callback is never called. In asynchronous mode it is reached
        // through updateDrawStateWithFont and loadFontAsync.
        if (TextAppearanceConfig.shouldLoadFontSynchronously()) {
            applyFontToPaint(tp, loadFontSync(context));
        } else {
            updateDrawStateWithFont(context, tp, callback);
        }
    }
    public void applyFontToPaint(@NonNull TextPaint textPaint, Typeface font) {
        textPaint.setTypeface(font);
        // Style bits that were requested but are missing from the face are synthesized. For
        // example, textStyle BOLD_ITALIC (3) on a regular face (0) gives 3, so bold is faked and
        // the text is skewed by -0.25. On a bold face (1) the result is 2, so only italic is
        // faked.
        int fake = textStyle & ~font.getStyle();
        textPaint.setFakeBoldText((fake & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0f);
        textPaint.setTextSize(textSize);
    }



    public final void updateTypeface() {
        // A typeface that is already set is kept. Otherwise the family name is tried first, and if
        // that yields null, fontType picks a generic family (1 sans-serif, 2 serif, 3 monospace,
        // anything else the default), which is then re-created with textStyle.
        if (typeface == null) {
            typeface = fontFamily != null ? Typeface.create(fontFamily, textStyle) : null;
        }
        if (typeface == null) {
            // Try a default if it failed
            switch (fontType) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }
}
