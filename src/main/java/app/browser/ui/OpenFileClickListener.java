/*
 * Opens the tapped file row. A directory is browsed in place, and a file is handed to another app
 * through ACTION_VIEW with a MIME type guessed from its extension.
 */
package app.browser.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.CynoTo.XPBrowser.Screen_FileManager;

public class OpenFileClickListener implements View.OnClickListener {
    public final Screen_FileManager.FileAdapter adapter;
    public final int position;

    public OpenFileClickListener(Screen_FileManager.FileAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
      if(adapter.files[position].isDirectory()) {
        adapter.manager.navigateTo(adapter.files[position]);
      }
      else if(adapter.files[position].isFile()) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(adapter.files[position]).toString());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // The extension is lowercased before lookup, so photo.JPG resolves like photo.jpg. If no
        // type is known for the extension, nothing happens.
        String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        if(type != null) {
          Intent openIntent = new Intent(Intent.ACTION_VIEW);
          Uri data;
          // From Android N a file Uri cannot be shared with other apps, so a FileProvider content
          // Uri with a read grant is used instead.
          if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N) {
            openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(adapter.manager, "com.CynoTo.XPBrowser.provider", adapter.files[position]);
          }
          else data = Uri.fromFile(adapter.files[position]);
          openIntent.setDataAndType(data, type);
          // Starts only when some app can handle the intent, which avoids
          // ActivityNotFoundException.
          if (openIntent.resolveActivity(adapter.manager.getPackageManager()) != null)
            adapter.manager.startActivity(openIntent);
        }
      }
    }
}
