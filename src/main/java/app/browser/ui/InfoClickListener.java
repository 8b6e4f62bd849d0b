/*
 * Opens a details dialog for one file row. It hides the keyboard left by the row's name field and
 * shows the absolute path in a text that copies the path to the clipboard when tapped. The dialog
 * is titled with the file name, and the file's size passes through y.a to become the message. The
 * dialog sits at the bottom of the window, and opening it also ends any rename in progress.
 */
package app.browser.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import b.r.y;

import com.CynoTo.XPBrowser.R;
import com.CynoTo.XPBrowser.Screen_FileManager;

import app.util.FileUtils;

import java.io.File;

public class InfoClickListener implements View.OnClickListener {
    public final Screen_FileManager.FileAdapter adapter;
    public final Screen_FileManager.FileAdapter.FileViewHolder holder;
    public final int position;

    public InfoClickListener(Screen_FileManager.FileAdapter adapter, Screen_FileManager.FileAdapter.FileViewHolder holder, int index) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
      InputMethodManager imm = (InputMethodManager) adapter.manager.getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(holder.nameEdit.getWindowToken(), 0);
      LayoutInflater inflater = adapter.manager.getLayoutInflater();
      View dialoglayout = inflater.inflate(R.layout.dialog_content_info, null);
      ((TextView) dialoglayout.findViewById(R.id.dialog_content_info_tv_1)).setText(adapter.manager.getResources().getString(R.string.path) + ": " + adapter.files[position].getAbsolutePath());

      // copy path on click
      dialoglayout.findViewById(R.id.dialog_content_info_tv_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ClipboardManager clipboard = (ClipboardManager) adapter.manager.getSystemService(Activity.CLIPBOARD_SERVICE);
              // The clipboard service can be null, and then the copy is skipped.
              if(clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(adapter.manager.getResources().getString(R.string.path), adapter.files[position].getAbsolutePath()));
              y.a(adapter.manager, adapter.files[position].getAbsolutePath(), Toast.LENGTH_SHORT);
            }
      });

      // create dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(adapter.manager);
      builder.setTitle(adapter.files[position].getName());
      // get size
      File file = adapter.files[position];
      long size = 0;
      // A file that no longer exists reports size 0.
      if(file.exists()) {
        // totalSize is static and shared, so it is zeroed right before computeSize runs and read
        // right after it.
        FileUtils.totalSize = 0;
        FileUtils.computeSize(file);
        size = FileUtils.totalSize;
      }
      builder.setMessage(y.a(size));
      builder.setView(dialoglayout);
      Dialog dialog = builder.create();
      WindowManager.LayoutParams lp;
      // getWindow can return null, and then the dialog keeps its default placement.
      if (dialog.getWindow() != null) {
        lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);
      }
      // show dialog
      dialog.show();
      // clear
      adapter.manager.renamingIndex = -1;
      // Together with renamingIndex set to -1 above, the rebind takes every row out of rename
      // mode.
      adapter.notifyDataSetChanged();
    }
}
