/*
 * Builds and shows a text-entry dialog as soon as a subclass is constructed. When OK is pressed,
 * it hands the typed text to the subclass's onOK. Both buttons hide the soft keyboard first, and
 * CANCEL does nothing more. The Context must be an Activity, because onClick casts it to one.
 */
package com.eltetro.snaptube.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The class registers itself as the dismiss listener but defines no onDismiss, so each concrete
 * subclass must supply one.
 */
public abstract class RenameDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private Context context;
    private AlertDialog dialog;
    private EditText text;

    public abstract void onOK(String input);


    protected RenameDialog(Context context, String hint){

        this.context = context;
        text = new EditText(context);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setHint(hint);

        dialog = new AlertDialog.Builder(context)
                .setView(text)
                .setMessage("Type new name:")
                .setPositiveButton("OK", this)
                .setNegativeButton("CANCEL", this)
                .setOnDismissListener(this)
                .create();
        dialog.show();
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {

        Utils.hideSoftKeyboard((Activity) context, text.getWindowToken());

        // An empty field still calls onOK, with an empty string. The hint text is never returned.
        if (which == AlertDialog.BUTTON_POSITIVE){
            onOK(text.getText().toString());
        }

    }

    public boolean isActive(){
        return dialog.isShowing();
    }

    public void dismiss(){
        dialog.dismiss();
    }
}
