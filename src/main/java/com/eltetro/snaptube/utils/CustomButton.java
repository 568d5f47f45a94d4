/*
 * Button that sets the app's button drawable as its background in every constructor, after the
 * superclass has applied its XML attributes, so the drawable replaces any background given in the
 * layout.
 */
package com.eltetro.snaptube.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.eltetro.snaptube.R;

public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);
        setAppearance();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppearance();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAppearance();
    }

    private void setAppearance(){
        setBackgroundResource(R.drawable.button);
    }
}
