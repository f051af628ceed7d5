/*
 * Shows a list-choice AlertDialog built from the context saved at construction.
 */
package com.welrotia.hybridshop.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class ChoiceDialog extends Dialog {

    protected boolean enabled = false;
    private Context context;

    public ChoiceDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Each call builds and shows a new AlertDialog. The title is skipped when null, and the
     * listener gets the index of the tapped item.
     */
    public AlertDialog showItemsDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null)
            builder.setTitle(title);

        builder.setItems(items, listener);

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * This reports the state of this Dialog itself, not of any AlertDialog returned by
     * showItemsDialog.
     */
    public boolean isShowing() {
        return super.isShowing();
    }
}
