/*
 * Checks RenameDialog's two buttons. The positive one passes the EditText's text to onOK and the
 * negative one does not, while both close the dialog through onDismiss. open() builds the dialog
 * on a fresh HistoryActivity with anonymous overrides that record into the test's fields, then
 * types clip.mp4 into the dialog's view.
 */
package com.eltetro.snaptube.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.eltetro.snaptube.activity.HistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RenameDialogTest {

    private String given;
    private int dismissed;

    private AlertDialog open() {
        // The constructor shows the dialog by itself; the instance is not kept, and the test
        // reaches the dialog through ShadowAlertDialog.
        new RenameDialog(Robolectric.setupActivity(HistoryActivity.class), "name") {
            public void onOK(String input) {
                given = input;
            }

            public void onDismiss(DialogInterface dialog) {
                dismissed++;
            }
        };
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("clip.mp4");
        return dialog;
    }

    @Test
    public void okHandsTheTypedTextOnAndCancelDoesNotBothDismiss() {
        open().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel must not call onOK, so given is still null.
        assertNull(given);
        open().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clip.mp4", given);
        // Each of the two dialogs is dismissed once, one by cancel and one by OK, giving 2.
        assertEquals(2, dismissed);
    }
}
