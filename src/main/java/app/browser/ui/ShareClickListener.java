/*
 * Shares one file row through an ACTION_SEND chooser titled with the file name. The file Uri goes
 * in EXTRA_STREAM, with a MIME type guessed from the lowercased extension. The listener first
 * hides the keyboard left by the name field, and afterwards ends rename mode whether or not
 * anything was shared.
 */
package app.browser.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.CynoTo.XPBrowser.Screen_FileManager;

public class ShareClickListener implements View.OnClickListener {
    public final Screen_FileManager.FileAdapter adapter;
    public final Screen_FileManager.FileAdapter.FileViewHolder holder;
    public final int position;

    public ShareClickListener(Screen_FileManager.FileAdapter adapter, Screen_FileManager.FileAdapter.FileViewHolder holder, int index) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
      InputMethodManager imm = (InputMethodManager) adapter.manager.getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(holder.nameEdit.getWindowToken(), 0);
      Intent intentShareFile = new Intent(Intent.ACTION_SEND);
      String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(adapter.files[position]).toString());
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
      // A file whose extension has no known type is not shared.
      if(type != null) {
        intentShareFile.setType(type);
        intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(adapter.files[position]));
        Intent chooser = Intent.createChooser(intentShareFile, adapter.files[position].getName());
        // The chooser starts only if resolveActivity finds a handler.
        if (chooser.resolveActivity(adapter.manager.getPackageManager()) != null) {
          adapter.manager.startActivity(chooser);
        }
      }
      // clear
      adapter.manager.renamingIndex = -1;
      // Runs in both cases, so the row leaves rename mode even when sharing was skipped.
      adapter.notifyDataSetChanged();
    }
}
