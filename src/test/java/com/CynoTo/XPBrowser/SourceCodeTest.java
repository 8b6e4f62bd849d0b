/*
 * Checks the editor text of Screen_SourceCode when started without the code extra and when started
 * with an unclosed HTML fragment.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import android.content.Intent;
import android.widget.EditText;
import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SourceCodeTest {
    /** The source editor, started as BrowserWebView.JsBridge.showHTML starts it; without "code" it is empty. Load: PageMenusTest.sourceRoundTrip. */
    @Test
    public void showsFormattedMarkupOrNothing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screen_SourceCode.class);
        Screen_SourceCode empty = Robolectric.buildActivity(Screen_SourceCode.class, intent).setup().get();
        assertEquals("", ((EditText) empty.findViewById(R.id.screen_source_code_et)).getText().toString());

        // The expected text comes from the same Jsoup.parse(...).html() call, so the test follows
        // whatever full document and indentation Jsoup produces for the unclosed fragment.
        Screen_SourceCode screen = Robolectric.buildActivity(Screen_SourceCode.class, intent.putExtra("code", "<p>Hi<b>there")).setup().get();
        EditText editor = screen.findViewById(R.id.screen_source_code_et);
        assertEquals(Jsoup.parse("<p>Hi<b>there").html(), editor.getText().toString());
    }
}
