/*
 * Checks the address box of MainActivity: each submitted entry opens a new WebView inside the
 * browser frame. Bare addresses load over http, other text becomes an encoded search URL, and the
 * settings button starts Settings.
 */
package com.eltetro.snaptube.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.eltetro.snaptube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void anAddressOpensItOverHttpOtherTextASearchEachInANewWindow() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        EditText box = main.findViewById(R.id.address);
        FrameLayout windows = main.findViewById(R.id.browser);

        box.setText("example.com/a");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        box.setText("cats & dogs");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        box.setText("example.org");
        box.requestFocus();
        // A full key press, down then up, checks that the Enter key path opens a window just as
        // the editor action does.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(3, windows.getChildCount()); // one window for one Enter

        assertEquals("http://example.com/a", shadowOf((WebView) windows.getChildAt(0)).getLastLoadedUrl());
        // The space becomes %20 and the ampersand %26, so the whole text survives as a single
        // query parameter.
        assertEquals("https://google.com/search?q=cats%20%26%20dogs", shadowOf((WebView) windows.getChildAt(1)).getLastLoadedUrl());

        main.findViewById(R.id.btn_settings).performClick();
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
