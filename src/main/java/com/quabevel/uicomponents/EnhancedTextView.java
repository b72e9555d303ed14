/*
 * A TextView that can take its typeface from a font file in the app's assets, named either by the
 * setFont XML attribute or by a call to setCustomFont. Loaded typefaces are kept in one static
 * table keyed by asset path, shared by every instance and by other classes that call getTypeFace,
 * so each file is read only once as long as it loads successfully.
 */
package com.quabevel.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quabevel.lib.R;

import java.util.Hashtable;

public class EnhancedTextView extends TextView {

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public EnhancedTextView(Context context) {
        super(context);
    }

    public EnhancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public EnhancedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.EnhancedTextView);
        String customFont = ta.getString(R.styleable.EnhancedTextView_setFont);
        setCustomFont(ctx, customFont);
        ta.recycle();
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface typeFace = getTypeFace(ctx, asset);
        if(typeFace != null) {
            setTypeface(typeFace);
            return true;
        }
        return false;
    }

    /**
     * Returns null for a null path or a failed load; a failure is not cached, so the next call
     * tries the file again.
     */
    public static Typeface getTypeFace(Context ctx, String asset) {
        synchronized (cache) {
            if(cache == null || asset == null) return null;
            if(!cache.containsKey(asset)) {
                Typeface t;
                try {
                    t = Typeface.createFromAsset(ctx.getAssets(), asset);
                } catch (Exception e) {
                    return null;
                }
                cache.put(asset, t);
            }
            return cache.get(asset);
        }
    }
}
