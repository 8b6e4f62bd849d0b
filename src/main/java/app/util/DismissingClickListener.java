/*
 * Wraps a click listener so the dialog is dismissed first, and then the wrapped listener runs with
 * the same view.
 */
package app.util;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DismissingClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final View.OnClickListener listener;

    public DismissingClickListener(AlertDialog dialog, View.OnClickListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        this.listener.onClick(view);
    }
}
