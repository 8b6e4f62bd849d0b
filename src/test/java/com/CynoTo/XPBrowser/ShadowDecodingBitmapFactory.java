/*
 * Replaces BitmapFactory.decodeFile in legacy graphics mode so a failing decode yields null
 * instead of an exception. The Picker keeps Robolectric's native shadow for tests that run native
 * graphics.
 */
package com.CynoTo.XPBrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

/** Host fact: Robolectric's legacy decodeFile throws on a file it can't read (one still being written); Android's returns null. */
@Implements(value = BitmapFactory.class, shadowPicker = ShadowDecodingBitmapFactory.Picker.class)
public class ShadowDecodingBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName) {
        // Only RuntimeException is caught, and any unchecked failure of the legacy decoder, not
        // just an unreadable file, becomes null.
        try {
            return ShadowBitmapFactory.decodeFile(pathName);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Native graphics (the start picture) keeps Robolectric's native decoder. */
    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            // The first class serves legacy graphics mode, the second native mode.
            super(ShadowDecodingBitmapFactory.class, ShadowNativeBitmapFactory.class);
        }
    }
}
