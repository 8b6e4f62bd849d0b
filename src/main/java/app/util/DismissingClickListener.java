package app.util;

import android.view.View;

import b.b.k.k;

public final class DismissingClickListener implements View.OnClickListener {
    public final k dialog;
    public final View.OnClickListener listener;

    public DismissingClickListener(k dialog, View.OnClickListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Dismissal comes first, so it still happens if the forwarded listener throws.
        this.dialog.dismiss();
        this.listener.onClick(view);
    }
}
