/*
 * Displays HTML passed in the code extra in an editable field and, on load, returns the edited
 * text to the caller with RESULT_OK in the same extra.
 */
package com.CynoTo.XPBrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class Screen_SourceCode extends AppCompatActivity
{
    public void back(View view)
    {
        onBackPressed();
    }

    public void load(View view)
    {
        Intent intent = new Intent();
        // Sends the field's current text, whether formatted or edited, not the original input.
        intent.putExtra("code", ((EditText) findViewById(R.id.screen_source_code_et)).getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        App.setUpActivity(this);

        setContentView(R.layout.screen_source_code);

        String code = getIntent().getStringExtra("code");
        // Without a code extra the editor keeps its layout contents.
        if (code != null)
        {
            EditText et = (EditText) findViewById(R.id.screen_source_code_et);
            // Re-serialize the page through the HTML parser to get formatted markup
            Document doc = Parser.parse(code, "");
            et.setText(doc.html());
        }
    }
}
