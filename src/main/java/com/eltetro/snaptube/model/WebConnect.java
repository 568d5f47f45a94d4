/*
 * Turns the text typed in an input box into a page, which opens in a new browser window of the
 * main activity.
 */
package com.eltetro.snaptube.model;

import android.net.Uri;
import android.util.Patterns;
import android.widget.EditText;

import com.eltetro.snaptube.activity.MainActivity;

public class WebConnect {

    private MainActivity activity;
    private EditText textBox;

    public WebConnect(EditText textBox, MainActivity activity){
        this.textBox = textBox;
        this.activity = activity;
    }

    public void connect() {
        String link = textBox.getText().toString();

        if (Patterns.WEB_URL.matcher(link).matches()){
            String refine = link.matches("(?i)https?://.*") ? link : "http://" + link;
            activity.getBrowserManager().newWindow(refine);
        }

        else{
            // Text that is not a URL becomes a search query, and Uri.encode escapes its spaces and
            // symbols, so "cats & dogs" stays one query value.
            String refine = "https://google.com/search?q=" + Uri.encode(link);
            activity.getBrowserManager().newWindow(refine);

        }
    }
}
