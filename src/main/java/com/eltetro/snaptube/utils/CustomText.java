/*
 * TextView that loads the serif font file under assets/fonts in each constructor, replacing any
 * typeface set in XML.
 */
package com.eltetro.snaptube.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomText extends TextView {

    public CustomText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(context);
    }

    public CustomText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public CustomText(Context context) {
        super(context);
        setType(context);
    }

    private void setType(Context context){
        // createFromAsset reads the font file again for every instance, and a missing asset throws
        // during construction.
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/bree_serif.ttf"));
    }
}
