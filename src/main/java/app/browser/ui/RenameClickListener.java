/*
 * Applies the name typed in a row's edit field by renaming the file within its own folder. On
 * success it replaces the adapter's entry, tells the media scanner about both paths and ends
 * rename mode. If the rename fails, nothing changes and the row stays in rename mode.
 */
package app.browser.ui;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.CynoTo.XPBrowser.Screen_FileManager;

import java.io.File;

public class RenameClickListener implements View.OnClickListener {
    public final Screen_FileManager.FileAdapter adapter;
    public final Screen_FileManager.FileAdapter.FileViewHolder holder;
    public final int position;

    public RenameClickListener(Screen_FileManager.FileAdapter adapter, Screen_FileManager.FileAdapter.FileViewHolder holder, int index) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
      InputMethodManager imm = (InputMethodManager) adapter.manager.getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(holder.nameEdit.getWindowToken(), 0);
      // The old path is captured before renaming so the scanner can also be told about it.
      String oldPath = adapter.files[position].getAbsolutePath();
      if (adapter.files[position].renameTo(new File(adapter.files[position].getParentFile(), holder.nameEdit.getText().toString()))) {
        // files[position] still holds the old File after renameTo, so it is rebuilt from the same
        // parent and the new name.
        adapter.files[position] = new File(adapter.files[position].getParentFile(), holder.nameEdit.getText().toString());
        MediaScannerConnection.scanFile(adapter.manager.getApplicationContext(), new String[]{oldPath, adapter.files[position].getAbsolutePath()}, null, null);
        adapter.manager.renamingIndex = -1;
        adapter.notifyDataSetChanged();
      }
    }
}
