package app.common.util.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small view and text helpers shared by the adapters.
 */
public class ViewUtils {
    /**
     * Inflates the layout with the parent's context.
     */
    public static View inflate(ViewGroup parent, int layoutId, ViewGroup root, boolean attach) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attach);
    }

    /**
     * A StringBuilder starting with the text.
     */
    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder(text);
    }
}
