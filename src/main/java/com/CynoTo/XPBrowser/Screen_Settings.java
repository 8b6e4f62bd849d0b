/*
 * Shows and edits browser settings kept in the SETTINGS shared preferences: the upload-images,
 * JavaScript and cookie switches write their keys as they change, and a bottom dialog lets the
 * user pick a search system. onCreate reads the three flags into fields before any switch changes
 * them. onBackPressed compares those snapshots with the stored values and returns RESULT_OK when
 * any differ. The privacy-policy action instead returns a url extra with RESULT_OK and closes the
 * screen.
 */
package com.CynoTo.XPBrowser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.r.y;

import java.util.Calendar;

public class Screen_Settings extends AppCompatActivity
{
    /**
     * These fields hold the values read in onCreate, before any switch change; onBackPressed
     * compares them with the stored preferences to detect edits.
     */
    public boolean javaScriptEnabled;
    public boolean cookiesEnabled;
    public boolean uploadImagesEnabled;

    public void chooseSearchSystem(View view)
    {
        // Builds the chooser as a four-column grid inside an AlertDialog; the dialog is created
        // before the adapter so each item's click listener can capture and cancel it.
        final RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new GridLayoutManager(this, 4));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(rv);
        final AlertDialog dialog = builder.create();

        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_link, parent, false);
                return new LinkViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
            {
                final LinkViewHolder lvh = (LinkViewHolder) holder;
                lvh.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Passes the tapped item's nameResId to y.a, then shows that item's icon
                        // on this screen and closes the dialog; position is the one bound when the
                        // holder was filled.
                        y.a(Screen_Settings.this, y.f().get(position).nameResId);
                        findViewById(R.id.screen_settings_ImageView_SEARCH_SYSTEM).setBackgroundResource(y.f().get(position).iconResId);
                        dialog.cancel();
                    }
                });
                lvh.favicon.setImageResource(y.f().get(position).iconResId);
                // Colors the title with the theme accent when the item's nameResId equals what y.a
                // returns for -1, otherwise with the primary text color; both branches set a
                // color, so a recycled holder never keeps the previous item's color.
                if (y.f().get(position).nameResId == y.a(Screen_Settings.this, -1))
                    ((LinkViewHolder) holder).title.setTextColor(y.b(Screen_Settings.this, R.attr.colorAccent));
                else
                    ((LinkViewHolder) holder).title.setTextColor(y.b(Screen_Settings.this, android.R.attr.textColorPrimary));
                ((LinkViewHolder) holder).title.setText(y.f().get(position).label);
            }

            @Override
            public int getItemCount()
            {
                return y.f().size();
            }

            // Holds the icon and title views looked up once from the item_link layout, so binding
            // does not search the view tree again.
            public class LinkViewHolder extends RecyclerView.ViewHolder
            {
                public ImageView favicon;
                public TextView title;

                public LinkViewHolder(View itemView)
                {
                    super(itemView);
                    favicon = (ImageView) itemView.findViewById(R.id.item_link_iv_favicon);
                    title = (TextView) itemView.findViewById(R.id.item_link_tv_title);
                }
            }
        });
        rv.setHasFixedSize(true);
        // Anchors the dialog to the bottom of the screen; this is skipped if the dialog has no
        // window.
        if (dialog.getWindow() != null)
        {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);
        }
        dialog.show();
    }

    @Override
    public void onBackPressed()
    {
        // Each key defaults to true, matching the defaults used in onCreate, so an unset key
        // counts as unchanged. If no value differs, no result is set here and the result stays
        // RESULT_CANCELED.
        if (javaScriptEnabled != getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("JavaScript", true) ||
                cookiesEnabled != getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("Cookies", true) ||
                uploadImagesEnabled != getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("UploadImages", true))
            setResult(RESULT_OK);
        // Hands back handling to the dispatcher, which finishes the activity when no other enabled
        // callback is registered.
        getOnBackPressedDispatcher().onBackPressed();
    }

    public void back(View view)
    {
        // Click handler from the layout; it goes through onBackPressed so the change check still
        // runs.
        onBackPressed();
    }

    public void getPrivacyPolicy(View view)
    {
        Intent intent = new Intent();
        // Returns the page address to the launching activity in the url extra instead of opening
        // it here.
        intent.putExtra("url", "https://samplestudio.example/XP-Browser/privacy_policy.html");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        App.setUpActivity(this);

        setContentView(R.layout.screen_settings);

        // region UPLOAD IMAGES
        uploadImagesEnabled = getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("UploadImages", true);
        ((SwitchCompat) findViewById(R.id.screen_settings_sc_upload_images)).setChecked(uploadImagesEnabled);
        ((SwitchCompat) findViewById(R.id.screen_settings_sc_upload_images)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                getSharedPreferences("SETTINGS", MODE_PRIVATE).edit()
                        .putBoolean("UploadImages", !getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("UploadImages", true))
                        .apply();
            }
        });
        // endregion

        // region JAVASCRIPT
        javaScriptEnabled = getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("JavaScript", true);
        ((SwitchCompat) findViewById(R.id.screen_settings_sc_javascript)).setChecked(javaScriptEnabled);
        ((SwitchCompat) findViewById(R.id.screen_settings_sc_javascript)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                getSharedPreferences("SETTINGS", MODE_PRIVATE).edit()
                        .putBoolean("JavaScript", isChecked)
                        .apply();
            }
        });
        // endregion

        // region COOKIES
        cookiesEnabled = getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("Cookies", true);
        ((SwitchCompat) findViewById(R.id.screen_settings_sc_cookies)).setChecked(cookiesEnabled);
        ((SwitchCompat) findViewById(R.id.screen_settings_sc_cookies)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                getSharedPreferences("SETTINGS", MODE_PRIVATE).edit()
                        .putBoolean("Cookies", isChecked)
                        .apply();
                // Below Lollipop the new cookie setting is also applied to the shared
                // CookieManager immediately; on later versions only the preference is stored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    CookieManager.getInstance().setAcceptCookie(isChecked);
            }
        });
        // endregion

        // region ABOUT BROWSER
        try
        {
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String aboutText = "XP Browser " + appVersion + "\n\u00A9 Sample Studio, 2018" +
                    (Calendar.getInstance().get(Calendar.YEAR) > 2018 ? "-" + Calendar.getInstance().get(Calendar.YEAR) : "");
            ((TextView) findViewById(R.id.screen_settings_tv_about_browser)).setText(aboutText);
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        // endregion

        // region SEARCH SYSTEM
        findViewById(R.id.screen_settings_ImageView_SEARCH_SYSTEM).
                setBackgroundResource(y.a(this).iconResId);
        // endregion
    }
}
