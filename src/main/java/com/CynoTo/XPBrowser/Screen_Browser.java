/*
 * Runs the browser's main screen: a list of WebView tabs, of which one at a time is attached to
 * the page container, plus a home feed, a tab overview, a main menu, a search bar and a
 * page-function dialog, all within one layout. The static tabs list and the currentTab index are
 * the shared state. addTab, closeTab and showTab keep them and the tab adapter in step, and
 * showTab detaches every WebView, attaches the chosen one and refreshes the toolbar. Typed text
 * flows from the smart line through navigateToInput to loadUrlInTab, while results from the
 * settings, history, bookmarks, code and file-chooser screens come back through onActivityResult.
 * setupViews builds the views and listeners and must run before any tab call, since those calls
 * notify the tabsAdapter it creates.
 */
package com.CynoTo.XPBrowser;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.ui.ContentLoadTask;
import app.tabs.ArticleAdapter;
import app.tabs.LinkAdapter;
import app.tabs.SiteAdapter;
import app.tabs.TabAdapter;
import app.data.Bookmark;
import app.data.Download;
import app.data.Suggestion;
import app.data.TitledUrl;
import app.util.FileUtils;
import app.browser.web.BrowserWebView;
import app.browser.web.TabTouchCallback;

import androidx.appcompat.app.AlertDialog;
import b.r.y;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Screen_Browser extends AppCompatActivity {
    /**
     * Every open tab in display order. A position here is the tab's row in the overview and the
     * value detachTabs writes into tabIndex. The list is static, so it outlives this activity
     * instance, and onCreate replaces it wholesale with what y.f returns.
     */
    public static ArrayList<BrowserWebView> tabs = new ArrayList<>();

    /**
     * Index into tabs of the tab on screen, or -1 before any tab exists. addTab, closeTab, showTab
     * and the undo handler shift it so it keeps pointing at the same tab when others are inserted
     * or removed before it.
     */
    public static int currentTab = -1;

    /**
     * Cached by getSmartLine. Null forces a fresh lookup, which setupViews relies on after
     * replacing the layout.
     */
    public EditText smartLine;
    /**
     * True once the last closed tab was restored. The delayed teardown checks tabs itself, so
     * one close's undo never spares or dooms another's WebView.
     */
    public boolean undoPending;

    /**
     * setupViews assigns both adapters on each rebuild. tabsAdapter must exist before addTab,
     * closeTab or showTab runs, because each of them notifies it.
     */
    public static TabAdapter tabsAdapter;
    public static ArticleAdapter contentAdapter;

    /**
     * Held statically so the static loadAds can request ads without an activity reference.
     * setupViews replaces each one whenever it rebuilds the layout.
     */
    public static AdView mainMenuAdView;
    public static AdView feedAdView;
    public static AdView tabsAdView;

    /** What onCreate registers for connectivity changes; onDestroy unregisters it. */
    public ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Only set below Lollipop, where a broadcast receiver stands in for the network callback. At
     * most one of the two fields is non-null, which is how onDestroy knows what to unregister.
     */
    public Broadcast connectivityReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the favicon database in a private app directory named icons, so WebView has a
        // place to keep site icons.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets desktop developer tools inspect this app's WebViews on KitKat and later.
            WebView.setWebContentsDebuggingEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Must be called before any WebView is created. It makes WebView draw the whole
                // document rather than only the visible part, which lets the screenshot action's
                // capturePicture produce a full-page image.
                WebView.enableSlowWholeDocumentDraw();
            }
        }

        CookieSyncManager.createInstance(getApplicationContext());
        // Cookie acceptance follows the Cookies entry of the SETTINGS preferences and defaults to
        // on. Third-party cookies are set per tab later, in onActivityResult after the settings
        // screen returns.
        CookieManager.getInstance().setAcceptCookie(getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("Cookies", true));

        MobileAds.initialize(this);

        // The theme must be applied before setupViews calls setContentView, or the inflated views
        // would use the previous theme.
        App.applyTheme(this);
        App.setFullScreen(y.c(this), this);

        // Must come before any tab work: addTab and showTab notify tabsAdapter and look up views,
        // and both only exist once this call has run.
        setupViews();

        new ContentLoadTask(this).execute();

        // tabs is replaced by the list y.f returns, and every index decision below depends on its
        // size.
        tabs = y.f(this, null);

        // With tabs present, the first one is shown. Otherwise currentTab is set to -1, so addTab,
        // which inserts at currentTab + 1, creates the first tab at index 0.
        if (tabs.size() > 0) {
            currentTab = 0;
            showTab(currentTab);
        } else {
            currentTab = -1;
            addTab(false, true);
        }

        // Only on a fresh start. After a recreation with saved state, the launch intent was
        // handled by the first creation, and handling it again would load its URL once more.
        if (savedInstanceState == null) onNewIntent(getIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both storage permissions are requested on Android M and later, where they must be
            // granted at run time.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The request matches networks with internet capability over cellular, Wi-Fi or VPN.
            // Transport types added to one request are alternatives, so any one of them suffices.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Network callbacks arrive on a connectivity thread, not the main thread, so
                    // the check is posted to the UI thread, where activity state and views may be
                    // touched.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Broadcast.checkConnection(Screen_Browser.this);
                        }
                    });
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                }
            };

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            }
        } else {
            // Below Lollipop there is no network callback API, so connectivity and Wi-Fi state
            // broadcasts are received instead. The receiver is kept in connectivityReceiver so
            // that onDestroy can unregister it.
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(connectivityReceiver = new Broadcast(), intentFilter);
        }
    }

    /**
     * The search panel's visibility is the only record of whether search is open. openSearch and
     * closeSearch toggle it, and many branches ask this method instead of keeping a flag.
     */
    public boolean isSearchOpen() {
        return findViewById(R.id.screen_browser_fl_search_panel).getVisibility() == View.VISIBLE;
    }

    /**
     * Resumes only the current tab; the other tabs stay paused as onPause or detachTabs left them.
     * updateFeed runs first so the feed and ads refresh every time this screen returns. currentTab
     * must be a valid index here, and onCreate ensures at least one tab exists.
     */
    @Override
    public void onResume() {
        CookieSyncManager.getInstance().startSync();
        updateFeed();
        super.onResume();
        tabs.get(currentTab).onResume();
        // WebView timers are process-wide, and any pauseTimers call pauses them for all WebViews,
        // so they have to be resumed here after onPause paused them.
        tabs.get(currentTab).resumeTimers();
    }

    /**
     * @param isPrivate   - private mode (true or false)
     */
    public void addTab(boolean isPrivate, boolean hasHomePage) {
        // The new tab goes right after the current one rather than at the end. With [A, B, C] and
        // currentTab 1, it lands at index 2, giving [A, B, N, C] with currentTab 2. The old
        // current row is notified first so it is rebound. loadUrlInTab passes hasHomePage false
        // for tabs opened straight to a URL.
        tabsAdapter.notifyItemChanged(currentTab);

        ++currentTab;
        BrowserWebView browser = new BrowserWebView(this, isPrivate, hasHomePage);

        tabs.add(currentTab, browser);
        tabsAdapter.notifyItemRangeInserted(currentTab, 1);
        // Every row from the new index onward has shifted by one, so those positions are rebound
        // too.
        tabsAdapter.notifyItemRangeChanged(currentTab, tabs.size());
        showTab(currentTab);
        ((Button) findViewById(R.id.screen_browser_b_show_tabs)).setText(String.valueOf(tabs.size()));
    }

    /**
     * Makes tabs[number] the visible tab. Every WebView is first paused and removed, so only the
     * chosen one is attached and running. A tab whose pageVisible is false leaves the container
     * hidden, and then the right-hand button and progress bar follow search state only.
     */
    public void showTab(final int number) {
        // Each time a tab is shown, ads that are neither on screen nor loading are requested
        // again.
        loadAds();

        // This pauses every WebView, and pauseTimers stops timers for all of them at once, so the
        // chosen tab's resumeTimers below must come after this call.
        detachTabs(true);
        FrameLayout layoutBrowser = findViewById(R.id.screen_browser_fl_web_container);

        if (tabs.get(number).pageVisible) {
            layoutBrowser.setVisibility(View.VISIBLE);

            layoutBrowser.addView(tabs.get(number));

            tabs.get(number).resumeTimers();
            tabs.get(number).onResume();

            findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).setVisibility(View.VISIBLE);
            // The right-hand button doubles as a stop-or-clear cross and as the page menu's three
            // dots. It shows the cross while search is open or while the page is still loading,
            // where a progress below 100 means loading.
            if (isSearchOpen() || tabs.get(number).getProgress() != 100) {
                ((ImageButton) findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading)).setImageResource(R.drawable.ic_cross);
            } else {
                ((ImageButton) findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading)).setImageResource(R.drawable.ic_more_vert);
            }

            if (tabs.get(number).getProgress() == 100) {
                findViewById(R.id.screen_browser_pb_main_progress).setVisibility(View.GONE);
            } else {
                findViewById(R.id.screen_browser_pb_main_progress).setVisibility(View.VISIBLE);

                // The animated setProgress overload exists only from Android N.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ((ProgressBar) findViewById(R.id.screen_browser_pb_main_progress)).setProgress(tabs.get(number).getProgress(), true);
                else
                    ((ProgressBar) findViewById(R.id.screen_browser_pb_main_progress)).setProgress(tabs.get(number).getProgress());
            }

            // When y.b holds and the tab sits on the empty base64 data URL, the page kept in
            // savedUrl is loaded again. onActivityResult request 1 sets savedUrl before it shows
            // HTML returned from another screen.
            if (y.b(this) && (tabs.get(number).getUrl() != null && tabs.get(number).getUrl().equalsIgnoreCase("data:text/html;charset=utf-8;base64,"))) {
                tabs.get(number).loadUrl(tabs.get(number).savedUrl);
            }

            // Dimming overlay over the page
            if (y.f(this)) {
                View greyView = new View(this);

                // #66000000 is black with alpha 0x66, about 40 percent opaque. Added after the
                // WebView, it lies on top in the FrameLayout. It is neither clickable nor
                // focusable, so it does not consume touches, and they pass to the page below.
                greyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                greyView.setFocusable(false);
                greyView.setFocusableInTouchMode(false);
                greyView.setClickable(false);
                greyView.setBackgroundColor(Color.parseColor("#66000000"));

                layoutBrowser.addView(greyView);
            }

        } else {
            // With the page hidden, the container is gone. The right-hand button appears only as a
            // clear cross while search is open, and no progress is shown.
            layoutBrowser.setVisibility(View.GONE);

            if (isSearchOpen()) {
                findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading)).setImageResource(R.drawable.ic_cross);
            } else {
                findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).setVisibility(View.GONE);
            }

            findViewById(R.id.screen_browser_pb_main_progress).setVisibility(View.GONE);
        }

        // notifyItemChanged must receive the previous currentTab before it is overwritten, so the
        // order of these steps matters.
        tabsAdapter.notifyItemRangeChanged(number, 1);
        if (currentTab != number) {
            tabsAdapter.notifyItemChanged(currentTab);
            currentTab = number;
        }
        // Runs on every call, also when number already equals currentTab.
        tabs.get(currentTab).injectScript(2);

        if (tabs.get(currentTab).privateMode)
            findViewById(R.id.screen_browser_iv_icon_private_mode).setVisibility(View.VISIBLE);
        else findViewById(R.id.screen_browser_iv_icon_private_mode).setVisibility(View.GONE);

        // The hint shows the tab's public URL, or the generic prompt when that URL is empty.
        // openSearch later compares the hint with that prompt to decide whether to prefill the
        // field.
        getSmartLine().setHint(tabs.get(currentTab).getPublicURL().isEmpty() ? getResources().getString(R.string.url_or_search_query) : tabs.get(currentTab).getPublicURL());
        ((Button) findViewById(R.id.screen_browser_b_show_tabs)).setText(String.valueOf(tabs.size()));
    }

    /**
     * Writes each tab's current list position into its tabIndex, pauses all tabs when allGroups is
     * true, and empties the web container. removeAllViews also drops the dimming overlay that
     * showTab may have added, so overlays never pile up across calls. Every call in this class
     * passes true.
     */
    public void detachTabs(boolean allGroups) {
        FrameLayout layoutBrowser = findViewById(R.id.screen_browser_fl_web_container);

        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).tabIndex = i;

            if (allGroups) {
                tabs.get(i).onPause();
                tabs.get(i).pauseTimers();
            }
            layoutBrowser.removeView(tabs.get(i));
        }
        layoutBrowser.removeAllViews();
    }

    /**
     * Refreshes every row, scrolls to the current tab and tints the overview's background. It uses
     * the theme's overlay color when the current tab shows a page and colorPrimary when it shows
     * none.
     */
    public void showTabs() {
        tabsAdapter.notifyDataSetChanged();

        ((RecyclerView) findViewById(R.id.layout_tabs_rv_tabs)).scrollToPosition(currentTab);

        if (tabs.get(currentTab).pageVisible) {
            findViewById(R.id.layout_tabs_rl_root).setBackgroundColor(y.b(this, R.attr.overlay));
        } else {
            findViewById(R.id.layout_tabs_rl_root).setBackgroundColor(y.b(this, R.attr.colorPrimary));
        }
        findViewById(R.id.layout_tabs_rl_root).setVisibility(View.VISIBLE);
    }

    /**
     * The links grid is shown only when its adapter exists and has at least one item, so an empty
     * list hides the grid instead of leaving a blank area. onResume calls this on every return to
     * the screen.
     */
    public void updateFeed() {
        RecyclerView recyclerView = findViewById(R.id.layout_feed_rv_links);

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
            if (recyclerView.getAdapter().getItemCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
        }

        loadAds();

        if (contentAdapter != null) contentAdapter.notifyDataSetChanged();
    }

    /**
     * Removes tabs[tabNumber] and keeps currentTab on the same tab or a neighbour. With [A, B, C]:
     * closing 0 while on 2 gives currentTab 1, still C. Closing 2 while on 2 leaves size 2 equal
     * to currentTab, so it drops to 1, now B. Closing 2 while on 1 leaves it at 1. Closing the
     * only tab takes currentTab to -1, and addTab then recreates a tab at index 0.
     */
    public void closeTab(final int tabNumber, boolean addUndoButton) {
        // The WebView is kept in a final local so the undo handler can put the same instance back
        // and the timer can later destroy it.
        final BrowserWebView browser = tabs.get(tabNumber);

        tabs.remove(tabNumber);
        tabsAdapter.notifyItemRangeRemoved(tabNumber, 1);
        tabsAdapter.notifyItemRangeChanged(tabNumber, tabs.size());

        if (tabNumber < currentTab || currentTab == tabs.size()) {
            --currentTab;
        }

        if (tabs.size() == 0) {
            addTab(false, true);
            hideTabs(null);
        } else {
            showTab(currentTab);
        }

        // y.f receives the updated list after each close, and again after each undo.
        y.f(this, tabs);

        if (addUndoButton) {
            // Reset before each close offers undo.
            undoPending = false;
            ((FloatingActionButton) findViewById(R.id.layout_tabs_fab_add_or_undo_tab)).setImageResource(R.drawable.ic_undo);
            findViewById(R.id.layout_tabs_fab_add_or_undo_tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo puts the WebView back at its old index. If that index is at or before
                    // currentTab, currentTab moves up by one so the same tab stays current.
                    // Example: [A, B, C] on C, closing A gives [B, C] with currentTab 1, and undo
                    // gives [A, B, C] with currentTab 2, still C.
                    tabs.add(tabNumber, browser);
                    if (tabNumber <= currentTab) ++currentTab;

                    undoPending = true;

                    tabsAdapter.notifyItemRangeInserted(tabNumber, 1);
                    tabsAdapter.notifyItemRangeChanged(tabNumber, tabs.size());

                    showTab(currentTab);
                    y.f(Screen_Browser.this, tabs);

                    ((FloatingActionButton) view).setImageResource(R.drawable.ic_add);
                    // After an undo, the button turns back into add tab at once: a click adds a
                    // normal tab and a long click a private one, both closing the overview.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addTab(false, true);
                            hideTabs(null);
                        }
                    });
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            addTab(true, true);
                            hideTabs(null);
                            return true;
                        }
                    });
                }
            });
            // Long click is disabled while the button means undo, so a long press cannot add a
            // private tab during that window.
            findViewById(R.id.layout_tabs_fab_add_or_undo_tab).setOnLongClickListener(null);

            // java.util.Timer runs its task on a background thread, so the button reset and the
            // WebView teardown are posted to the UI thread, the only thread where views and
            // WebViews may be touched. Each close that offers undo schedules its own task, 2000 ms
            // after that close.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((FloatingActionButton) findViewById(R.id.layout_tabs_fab_add_or_undo_tab)).setImageResource(R.drawable.ic_add);
                            findViewById(R.id.layout_tabs_fab_add_or_undo_tab).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addTab(false, true);
                                    hideTabs(null);
                                }
                            });
                            findViewById(R.id.layout_tabs_fab_add_or_undo_tab).setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    addTab(true, true);
                                    hideTabs(null);
                                    return true;
                                }
                            });

                            // The closed WebView is only torn down if it is not back in tabs, i.e.
                            // its close was not undone within the 2000 ms window. Once destroyed it
                            // must never be put back into tabs.
                            if (browser != null && !tabs.contains(browser)) {
                                // Loading is stopped, history and cache are cleared, about:blank
                                // is loaded, and the clients and download listener are detached
                                // before destroy, so the old clients receive no further callbacks
                                // from this view. clearCache(true) clears the app-wide WebView
                                // cache, disk files included, not just this tab's.
                                browser.stopLoading();
                                browser.clearHistory();
                                browser.clearCache(true);

                                browser.loadUrl("about:blank");
                                browser.setWebViewClient(null);
                                browser.setWebChromeClient(null);
                                browser.setDownloadListener(null);
                                browser.destroyDrawingCache();
                                browser.destroy();
                            }
                        }
                    });
                }
            }, 2000);
        }

        ((Button) findViewById(R.id.screen_browser_b_show_tabs)).setText(String.valueOf(tabs.size()));
    }

    /**
     * The View parameter is unused, so callers pass null.
     */
    public void hideTabs(View view) {
        findViewById(R.id.layout_tabs_rl_root).setVisibility(View.GONE);
    }

    /**
     * Requests a new ad only for an ad view that exists, is not on screen and is not already
     * loading. Frequent calls, as from showTab and updateFeed, therefore do not replace a visible
     * ad or stack requests.
     */
    public static void loadAds() {
        if (mainMenuAdView != null && !mainMenuAdView.isShown() && !mainMenuAdView.isLoading())
            mainMenuAdView.loadAd(new AdRequest.Builder().build());
        if (tabsAdView != null && !tabsAdView.isShown() && !tabsAdView.isLoading())
            tabsAdView.loadAd(new AdRequest.Builder().build());
        if (feedAdView != null && !feedAdView.isShown() && !feedAdView.isLoading())
            feedAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * One button with three roles, checked in order. With search open, it clears the smart line.
     * While the page loads, it stops loading. On a loaded page, it opens the page-function dialog.
     * The View parameter is unused.
     */
    public void clickToClearSmartlineOrShowFunctionalPanelOrStopLoading(View v) {
        if (isSearchOpen()) {
            getSmartLine().setText("");
        } else {
            if (tabs.get(currentTab).getProgress() != 100) {
                tabs.get(currentTab).stopLoading();

                // A null getUrl after stopping means no page has been loaded in this tab. A tab
                // with a home page falls back to it, while a tab opened straight to a URL is
                // closed. closeTab has already moved currentTab, and the following showTab uses
                // the new value.
                if (tabs.get(currentTab).getUrl() == null) {

                    if (tabs.get(currentTab).hasHomePage) {
                        tabs.get(currentTab).pageVisible = false;
                    } else {
                        closeTab(currentTab, false);
                    }

                }
                showTab(currentTab);
            } else {

                // Функции отдельной страницы
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_content_functional_panel, null);
                // Every action below works on tabs[currentTab] and cancels the dialog when done.
                // The dialog is moved to the top of the window before it is shown.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();

                dialogView.findViewById(R.id.dialog_content_functional_panel_ib_screenshot).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A picture with zero width or height is skipped, so no empty bitmap is
                        // created and nothing is written.
                        Picture picture = tabs.get(currentTab).capturePicture();

                        if (picture.getWidth() > 0 && picture.getHeight() > 0) {
                            // ARGB_8888 takes four bytes per pixel, so a 1080 by 10000 page needs
                            // about 43 MB. The PNG is then encoded completely in memory before it
                            // is written.
                            Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(bitmap);
                            picture.draw(canvas);

                            File directory = new File(Environment.getExternalStorageDirectory() + "/XP Browser/Screenshots/");
                            if (!directory.exists()) {
                                directory.mkdirs();
                            }

                            // The file name is y.b applied to the current time in whole seconds,
                            // followed by .png.
                            File picFile = new File(directory, y.b(System.currentTimeMillis() / 1000L) + ".png");

                            try {

                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

                                try (FileOutputStream fileOutputStream = new FileOutputStream(picFile)) {
                                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri fileUri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    fileUri = FileProvider.getUriForFile(Screen_Browser.this, "com.CynoTo.XPBrowser.provider", picFile);
                                } else {
                                    fileUri = Uri.fromFile(picFile);
                                }

                                intent.setDataAndType(fileUri, "image/*");
                                // resolveActivity returns null when no app can show images, so the
                                // viewer is started only when one exists, avoiding
                                // ActivityNotFoundException.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }

                                // The new file is announced to the media store in three ways in
                                // sequence: a scan broadcast on KitKat and later, or before that a
                                // media-mounted broadcast for the folder, then
                                // MediaScannerConnection.scanFile, then insertImage, which adds an
                                // entry from the file.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    mediaScanIntent.setData(Uri.fromFile(picFile));
                                    sendBroadcast(mediaScanIntent);
                                } else {
                                    if (picFile.getParentFile() != null)
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + picFile.getParentFile().getAbsolutePath())));
                                }

                                MediaScannerConnection.scanFile(Screen_Browser.this, new String[]{picFile.getAbsolutePath()}, null, null);

                                MediaStore.Images.Media.insertImage(getContentResolver(), picFile.getAbsolutePath(), picFile.getName(), picFile.getName());

                            } catch (Exception e) {
                                y.a(Screen_Browser.this, e.toString(), Toast.LENGTH_SHORT);
                            }
                        }

                        // The dialog closes whether or not the screenshot was saved; a failure is shown as a toast.
                        dialog.cancel();
                    }
                });
                dialogView.findViewById(R.id.dialog_content_functional_panel_ib_find_in_page).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tabs.get(currentTab).showFindDialog(null, true);
                        dialog.cancel();
                    }
                });
                dialogView.findViewById(R.id.dialog_content_functional_panel_ib_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // The shared text is the page's public URL followed by a fixed footer. The
                        // page title becomes the subject only when the page has one.
                        intent.putExtra(Intent.EXTRA_TEXT, tabs.get(currentTab).getPublicURL() + "\n\n---\nXP Browser\nhttps://play.google.com/store/apps/details?id=com.CynoTo.XPBrowser");
                        if (tabs.get(currentTab).getTitle() != null)
                            intent.putExtra(Intent.EXTRA_SUBJECT, tabs.get(currentTab).getTitle());
                        intent.setType("text/plain");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(Intent.createChooser(intent, "Share URL"));
                        }
                        dialog.cancel();

                    }
                });
                dialogView.findViewById(R.id.dialog_content_functional_panel_ib_translate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The target language is the system locale, not the app's. With "de" the
                        // query is ...tl=de&js=y&u= followed by the encoded page URL.
                        loadUrlInTab(new StringBuilder("https://translate.google.com/translate?sl=auto&tl=")
                                .append(Resources.getSystem().getConfiguration().locale.getLanguage()).append("&js=y&u=")
                                .append(Uri.encode(tabs.get(currentTab).getPublicURL())).toString(), false, false);
                        dialog.cancel();
                    }
                });

                dialogView.findViewById(R.id.dialog_content_functional_panel_ib_code).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tabs.get(currentTab).injectScript(1);
                        dialog.cancel();
                    }
                });

                // Desktop/mobile version
                if (tabs.get(currentTab).getSettings().getLoadWithOverviewMode()) {
                    ((ImageButton) dialogView.findViewById(R.id.dialog_content_functional_panel_ib_change_version)).setImageResource(R.drawable.ic_phone_android);
                } else {
                    ((ImageButton) dialogView.findViewById(R.id.dialog_content_functional_panel_ib_change_version)).setImageResource(R.drawable.ic_computer);
                }
                // The icon set just above shows the mode a tap switches to: a phone while the
                // desktop flag is on, a computer otherwise.
                dialogView.findViewById(R.id.dialog_content_functional_panel_ib_change_version).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Overview mode doubles as the desktop flag: the desktop branch turns it
                        // on together with a desktop user agent, and the mobile branch turns it
                        // off. On the mobile branch, the agent is WebView's default with the app's
                        // version name appended. If the package lookup fails, the agent stays as
                        // it was and only overview mode changes.
                        if (tabs.get(currentTab).getSettings().getLoadWithOverviewMode()) {
                            try {
                                String version = WebSettings.getDefaultUserAgent(Screen_Browser.this) + " XPBrowser/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                tabs.get(currentTab).getSettings().setUserAgentString(version);
                            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException ignored) {
                            }
                            tabs.get(currentTab).getSettings().setLoadWithOverviewMode(false);
                        } else {
                            tabs.get(currentTab).getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                            tabs.get(currentTab).getSettings().setLoadWithOverviewMode(true);
                        }

                        // A new user agent only applies to later loads, so the page is loaded
                        // again. On the empty base64 data URL, savedUrl is loaded instead of
                        // reloading.
                        if (tabs.get(currentTab).getUrl() != null && tabs.get(currentTab).getUrl().equalsIgnoreCase("data:text/html;charset=utf-8;base64,")) {
                            tabs.get(currentTab).loadUrl(tabs.get(currentTab).savedUrl);
                        } else {
                            tabs.get(currentTab).reload();
                        }

                        dialog.cancel();
                    }
                });

                // Add shortcut
                dialogView.findViewById(R.id.dialog_content_functional_panel_ib_create_shortcut).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The shortcut opens this activity with ACTION_VIEW and the page URL as
                        // data, which onNewIntent loads. The page favicon is used as the icon when
                        // there is one, otherwise the app icon resource.
                        Intent shortcutIntent = new Intent(getApplicationContext(), Screen_Browser.class);
                        shortcutIntent.setAction(Intent.ACTION_VIEW);
                        shortcutIntent.setData(Uri.parse(tabs.get(currentTab).getPublicURL()));

                        Intent addIntent = new Intent();
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, tabs.get(currentTab).getPublicTitle());

                        if (tabs.get(currentTab).getFavicon() == null) {
                            Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon);
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                        } else {
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, tabs.get(currentTab).getFavicon());
                        }

                        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        getApplicationContext().sendBroadcast(addIntent);
                        dialog.cancel();
                    }
                });

                TextView title = (TextView) dialogView.findViewById(R.id.dialog_content_functional_panel_tv_title_page);
                title.setText(tabs.get(currentTab).getPublicTitle());

                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                    // Gravity TOP places the dialog at the top of the screen instead of centred.
                    wmlp.gravity = Gravity.TOP;
                    dialog.getWindow().setAttributes(wmlp);
                }

                dialog.show();
            }
        }
    }

    public void navigateToInput(String input) {
        input = input.trim();

        boolean isURL = false;
        try {
            new URL(input);
            isURL = true;
        } catch (MalformedURLException ignored) {
            if (!input.contains(" ") && input.contains(".")) {
                //It's not URL, but probably it is.
                input = "http://" + input;
                isURL = true;
            }
        }

        ArrayList<TitledUrl> recentInputs = y.b(this, (ArrayList<TitledUrl>) null);

        if (isURL) {
            int count = 0;
            for (int i = 0; i < input.length(); i++) {
                if (input.charAt(i) == '/') {
                    count++;
                }
            }
            if (count == 2 && !input.contains("?")) {
                input = input + "/";
            }

            loadUrlInTab(input, false, false);

            if(!tabs.get(currentTab).privateMode) {
                // remove repetitions
                for (int i = 0; i < recentInputs.size(); i++) {
                    if (recentInputs.get(i).url.equalsIgnoreCase(input)) {
                        recentInputs.remove(i);
                        break;
                    }
                }

                // URL entries are stored with an empty title and search entries with an empty url.
                // That is why the two branches compare different fields.
                recentInputs.add(new TitledUrl("", input));
            }

        } else {
            String searchQuery = input;

            // buildSearchUrl, on the object y.a returns, turns the query into the URL to load.
            String search_system = y.a(this).buildSearchUrl(input);

            loadUrlInTab(search_system, false, false);

            if(!tabs.get(currentTab).privateMode) {
                // remove repetitions
                for (int i = 0; i < recentInputs.size(); i++) {
                    if (recentInputs.get(i).title.equalsIgnoreCase(searchQuery)) {
                        recentInputs.remove(i);
                        break;
                    }
                }

                recentInputs.add(new TitledUrl(searchQuery, ""));
            }
        }

        // The list is passed back to y.b in private mode too, where it is unchanged.
        y.b(this, recentInputs);

        closeSearch(null);
    }

    /**
     * Chooses a free file name, registers a download entry with a unique notification id, starts
     * the download service if it is not running, and offers a short-lived button to the Downloads
     * screen. The folder is the path y.b(this, null) returns.
     */
    public void startDownload(String url, String pageUrl, long length) {
        File file = new File(y.b(this, (String) null) + "/" + downloadFileName(url));

        // Collision names insert (n) before the last dot, each built from the original name: if
        // a.pdf exists, a(1).pdf is tried, then a(2).pdf, never a(1)(2).pdf. A name without a dot
        // gets the suffix at the end, so file becomes file(1). If the URL has no last path
        // segment, concatenation and String.valueOf both turn null into the text null, so the
        // names tried are null, null(1) and so on.
        for (int i = 0; file.exists(); i++) {
            String fileName = String.valueOf(downloadFileName(url));

            if (fileName != null) {
                String insertion = "(" + (i + 1) + ")";

                int extensionPosition = fileName.lastIndexOf(".") != -1 ? fileName.lastIndexOf(".") : fileName.length();

                StringBuilder builder = new StringBuilder(fileName);
                builder.insert(extensionPosition, insertion);

                fileName = builder.toString();

                file = new File(y.b(this, (String) null) + "/" + fileName);
            }
        }

        // Download ids start at 11. Each time an id equals the candidate, the candidate is bumped
        // and the list is scanned again from the start: ids [12,11] give 13.
        int nextDownloadKey = 11;

        for (int i = 0; i < y.a(this, (ArrayList<Download>) null).size(); i++) {
            if (y.a(this, (ArrayList<Download>) null).get(i).notificationId == nextDownloadKey) {
                ++nextDownloadKey;
                i = -1;
            }
        }

        ArrayList<Download> downloads = y.a(this, (ArrayList<Download>) null);
        downloads.add(new Download(1, url, pageUrl, file.getAbsolutePath(), nextDownloadKey));
        // A length of 0 is stored as 1, so the stored length is never zero.
        downloads.get(downloads.size() - 1).length = length == 0L ? 1L : length;
        y.a(this, downloads);

        // The service is started only when its downloadRunning flag is off. From Android O it is
        // started as a foreground service, which then has to call startForeground within a few
        // seconds.
        if (!Service_Downloads.downloadRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, Service_Downloads.class));
            } else
                startService(new Intent(this, Service_Downloads.class));
        }

        // Open Downloads
        showFab(R.drawable.ic_downloads, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Screen_Browser.this, Screen_Downloads.class));
            }
        });
    }

    /**
     * Takes the URL's decoded last path segment and keeps only the part after any slash it still
     * contains: a segment that decodes to a/b yields b. A URL with no path segment gives null.
     */
    private static String downloadFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? null : new File(segment).getName();
    }

    /**
     * With addNewTab, the URL opens in a new tab placed right after the current one. If showNewTab
     * is false, the previous tab is shown again and a button offers the new one. Example: on tab
     * 1, the new tab takes index 2, showTab(1) returns to the original, and the button later shows
     * currentTab + 1, which is 2 if nothing changed meanwhile. Without addNewTab, the current tab
     * loads the URL and its page is made visible.
     */
    public void loadUrlInTab(String url, boolean addNewTab, boolean showNewTab) {
        if (addNewTab) {
            addTab(false, false);
            tabs.get(currentTab).loadUrl(url);
            // pageVisible is set before the following showTab, so that call attaches the WebView
            // instead of hiding the container. addTab's own showTab saw the page as hidden.
            tabs.get(currentTab).pageVisible = true;

            if (showNewTab)
                showTab(currentTab);
            else {
                showTab(currentTab - 1);

                // Open next tab
                showFab(R.drawable.ic_open_in_new, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTab(currentTab + 1);
                    }
                });
            }
        } else {
            tabs.get(currentTab).loadUrl(url);
            tabs.get(currentTab).pageVisible = true;
            showTab(currentTab);
        }
    }

    /**
     * Shows the extra floating button with the given icon and action for 2000 ms, and a tap runs
     * the action and hides the button. While the button is already visible, further calls are
     * ignored, so a second request within the window is dropped rather than replacing the first.
     */
    public void showFab(final int drawableResource, final View.OnClickListener action) {
        if ((findViewById(R.id.screen_browser_fab_additional_function) != null) && (findViewById(R.id.screen_browser_fab_additional_function).getVisibility() != View.VISIBLE)) {
            findViewById(R.id.screen_browser_fab_additional_function).setVisibility(View.VISIBLE);
            ((FloatingActionButton) findViewById(R.id.screen_browser_fab_additional_function)).setImageResource(drawableResource);
            findViewById(R.id.screen_browser_fab_additional_function).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action.onClick(view);
                    view.setVisibility(View.GONE);
                }
            });
            // As with the undo timer in closeTab, the hide is posted from the Timer thread to the
            // UI thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.screen_browser_fab_additional_function).setVisibility(View.GONE);
                            findViewById(R.id.screen_browser_fab_additional_function).setOnClickListener(null);
                        }
                    });
                }
            }, 2000);
        }
    }

    // Search in bottom

    public void closeSearch(View view) {
        // The bottom buttons are restored first, even when search was already closed. The rest
        // undoes openSearch: the keyboard is hidden, the text cleared, the cursor turned off and
        // the panel hidden, and the right-hand button and private icon are set from the current
        // tab's state.
        findViewById(R.id.screen_browser_ll_bottom_panel_buttons).setVisibility(View.VISIBLE);

        if (!isSearchOpen()) return;

        // With focus in touch mode off, touching the field does not give it focus. openSearch
        // turns this back on.
        getSmartLine().setFocusableInTouchMode(false);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getSmartLine().getWindowToken(), 0);
        }

        getSmartLine().setText("");
        getSmartLine().setCursorVisible(false);

        findViewById(R.id.screen_browser_fl_search_panel).setVisibility(View.GONE);

        if (tabs.get(currentTab).pageVisible) {
            findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).setVisibility(View.VISIBLE);
            if (tabs.get(currentTab).getProgress() == 100) {
                ((ImageButton) findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading)).setImageResource(R.drawable.ic_more_vert);
            } else {
                ((ImageButton) findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading)).setImageResource(R.drawable.ic_cross);
            }
        } else {
            findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).setVisibility(View.GONE);
        }

        if (tabs.get(currentTab).privateMode)
            findViewById(R.id.screen_browser_iv_icon_private_mode).setVisibility(View.VISIBLE);
        else findViewById(R.id.screen_browser_iv_icon_private_mode).setVisibility(View.GONE);

        tabsAdapter.notifyItemChanged(currentTab);
    }

    /**
     * The bottom buttons are hidden even if search is already open. Only a closed search goes on
     * to show the panel, prefill the field and bring up the keyboard.
     */
    public void openSearch(View v) {
        findViewById(R.id.screen_browser_ll_bottom_panel_buttons).setVisibility(View.GONE);

        if (isSearchOpen()) {
            return;
        }

        getSmartLine().setFocusableInTouchMode(true);
        findViewById(R.id.screen_browser_iv_icon_private_mode).setVisibility(View.GONE);
        findViewById(R.id.screen_browser_fl_search_panel).setVisibility(View.VISIBLE);

        // When the field is empty and the hint is a page URL rather than the generic prompt, the
        // URL is copied in and fully selected, so typing replaces it while it can still be edited
        // in place. The comparison ignores case.
        if (getSmartLine().getText().toString().isEmpty() && !getSmartLine().getHint().toString().equalsIgnoreCase(getString(R.string.url_or_search_query))) {
            getSmartLine().setText(getSmartLine().getHint());
            getSmartLine().selectAll();
        }

        if (!getSmartLine().getText().toString().isEmpty()) {
            findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).setVisibility(View.VISIBLE);
        }
        ((ImageButton) findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading)).setImageResource(R.drawable.ic_cross);

        getSmartLine().setCursorVisible(true);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            getSmartLine().requestFocus();
            inputMethodManager.showSoftInput(getSmartLine(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Caches the EditText on first use. setupViews clears the cache after setContentView, because
     * the new layout holds a new EditText and the cached one would belong to the discarded layout.
     */
    public EditText getSmartLine() {
        if (smartLine == null) {
            smartLine = findViewById(R.id.screen_browser_ett_smart_line);
        }
        return smartLine;
    }

    /**
     * Inflates the layout and wires every view and listener. onCreate calls it, and so do the
     * theme and fullscreen toggles, which first detach all WebViews because a view can have only
     * one parent and the old container still holds them. After it returns, showTab must run to put
     * the current tab into the new container.
     */
    public void setupViews() {
        setContentView(R.layout.screen_browser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.screen_browser_toolbar);
        setSupportActionBar(toolbar);

        ((AppBarLayout) findViewById(R.id.screen_browser_abl)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            }
        });
        smartLine = null;

        // Feed

        ((RecyclerView) findViewById(R.id.layout_feed_rv_links)).setLayoutManager(new GridLayoutManager(this, LinkAdapter.computeColumnCount(this)));
        ((RecyclerView) findViewById(R.id.layout_feed_rv_links)).setAdapter(new LinkAdapter(this));
        ((RecyclerView) findViewById(R.id.layout_feed_rv_links)).setHasFixedSize(true);

        feedAdView = findViewById(R.id.layout_feed_av_in_feed);

        // The feed ad view is made visible when an ad arrives.
        feedAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                feedAdView.setVisibility(View.VISIBLE);
            }
        });

        RecyclerView articles = findViewById(R.id.layout_feed_rv_content);
        articles.setAdapter(contentAdapter = new ArticleAdapter(this));
        articles.setNestedScrollingEnabled(false); // disable nested scrolling in this RecyclerView

        mainMenuAdView = findViewById(R.id.layout_main_menu_av_in_main_menu);
        // These two ad views load right away. loadAds later retries only the ones that are off
        // screen and idle.
        mainMenuAdView.loadAd(new AdRequest.Builder().build());

        tabsAdView = findViewById(R.id.layout_tabs_av_in_tabs);
        tabsAdView.loadAd(new AdRequest.Builder().build());

        updateFeed();

        // Share Browser
        if (getSharedPreferences("DATA", MODE_PRIVATE).getBoolean("isFirstLaunch", true)) {
            // On the very first launch only the flag is cleared, so the share prompt does not
            // appear then.
            getSharedPreferences("DATA", MODE_PRIVATE).edit().putBoolean("isFirstLaunch", false).apply();
        } else {
            if (!getSharedPreferences("DATA", MODE_PRIVATE).getBoolean("isPressedShare", false)) {
                // Two independent coin flips must both come up true, a one-in-four chance. The
                // check runs on each setupViews call, including rebuilds from the theme and
                // fullscreen toggles. isPressedShare is set as soon as the chooser opens, whether
                // or not anything is shared, so the prompt appears at most once.
                if (new Random().nextBoolean() && new Random().nextBoolean()) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "XP Browser");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.CynoTo.XPBrowser");
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.app_name)));
                    getSharedPreferences("DATA", MODE_PRIVATE).edit().putBoolean("isPressedShare", true).apply();
                }
            }
        }

        // Tabs

        RecyclerView tabsView = findViewById(R.id.layout_tabs_rv_tabs);
        // Each rebuild installs a new TabAdapter in the static field, which addTab, closeTab and
        // showTab then notify.
        tabsView.setAdapter(tabsAdapter = new TabAdapter(this));
        new ItemTouchHelper(new TabTouchCallback(tabsAdapter, true, true)).attachToRecyclerView(tabsView);

        // Default add button: a click adds a normal tab and a long click a private one, both
        // closing the overview. closeTab temporarily turns this button into undo.
        findViewById(R.id.layout_tabs_fab_add_or_undo_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTab(false, true);
                hideTabs(null);
            }
        });
        findViewById(R.id.layout_tabs_fab_add_or_undo_tab).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                addTab(true, true);
                hideTabs(null);
                return true;
            }
        });

        // Main menu

        findViewById(R.id.screen_browser_fab_show_main_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu's listeners and icons are set each time the menu opens, so they reflect
                // the current tab at that moment, such as its bookmark state and whether a page is
                // shown.
                findViewById(R.id.layout_main_menu_fab_open_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.GONE);
                        // Request codes route the results in onActivityResult: 4 for settings, and
                        // 2 for history and bookmarks, whose results carry a url to load.
                        startActivityForResult(new Intent(Screen_Browser.this, Screen_Settings.class), 4);
                    }
                });

                findViewById(R.id.layout_main_menu_fab_open_history).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.GONE);
                        startActivityForResult(new Intent(Screen_Browser.this, Screen_History.class), 2);
                    }
                });

                // Star outline when the public URL has no bookmark file. The button is normal size
                // only when the page is unbookmarked and showing, and mini otherwise.
                if (Bookmark.findBookmarkFile(Screen_Browser.this, tabs.get(currentTab).getPublicURL()) == null) {
                    ((FloatingActionButton) findViewById(R.id.layout_main_menu_fab_open_screen_bookmarks)).setImageResource(R.drawable.ic_star_border);
                    if (tabs.get(currentTab).pageVisible) {
                        ((FloatingActionButton) findViewById(R.id.layout_main_menu_fab_open_screen_bookmarks)).setSize(FloatingActionButton.SIZE_NORMAL);
                    } else {
                        ((FloatingActionButton) findViewById(R.id.layout_main_menu_fab_open_screen_bookmarks)).setSize(FloatingActionButton.SIZE_MINI);
                    }
                } else {
                    ((FloatingActionButton) findViewById(R.id.layout_main_menu_fab_open_screen_bookmarks)).setImageResource(R.drawable.ic_star);
                    ((FloatingActionButton) findViewById(R.id.layout_main_menu_fab_open_screen_bookmarks)).setSize(FloatingActionButton.SIZE_MINI);
                }

                findViewById(R.id.layout_main_menu_fab_open_screen_bookmarks).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.GONE);
                        Intent intent = new Intent(Screen_Browser.this, Screen_Bookmarks.class);

                        // A bookmarked page opens the bookmarks screen with ACTION_SEND, its URL
                        // and title. An unbookmarked visible page passes the same extras without
                        // an action. With no page showing, the intent carries nothing extra.
                        if (Bookmark.findBookmarkFile(Screen_Browser.this, tabs.get(currentTab).getPublicURL()) != null) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, tabs.get(currentTab).getPublicURL());

                            if (tabs.get(currentTab).getTitle() != null) {
                                intent.putExtra(Intent.EXTRA_SUBJECT, tabs.get(currentTab).getTitle());
                            }
                        } else if (tabs.get(currentTab).pageVisible) {
                            intent.putExtra(Intent.EXTRA_TEXT, tabs.get(currentTab).getPublicURL());

                            if (tabs.get(currentTab).getTitle() != null) {
                                intent.putExtra(Intent.EXTRA_SUBJECT, tabs.get(currentTab).getTitle());
                            }
                        }

                        startActivityForResult(intent, 2);
                    }
                });

                findViewById(R.id.layout_main_menu_fab_open_downloads).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.GONE);
                        startActivity(new Intent(Screen_Browser.this, Screen_Downloads.class));
                    }
                });

                // INVISIBLE rather than GONE keeps the remaining buttons in their places.
                if (tabs.get(currentTab).pageVisible) {
                    findViewById(R.id.layout_main_menu_ib_to_back).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_main_menu_ib_refresh).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layout_main_menu_ib_to_back).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_main_menu_ib_refresh).setVisibility(View.INVISIBLE);
                }

                // Forward is offered when history allows it or when the tab has a URL, since on a
                // hidden page the forward handler brings that page back.
                if (tabs.get(currentTab).canGoForward() || tabs.get(currentTab).getUrl() != null) {
                    findViewById(R.id.layout_main_menu_ib_to_forward).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layout_main_menu_ib_to_forward).setVisibility(View.INVISIBLE);
                }

                findViewById(R.id.layout_main_menu_ib_to_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu is hidden before onBackPressed so that call skips its
                        // close-the-menu branch and goes back in the page. The menu is then shown
                        // again so several steps back can be taken from it.
                        findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.GONE);
                        onBackPressed();

                        findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.VISIBLE);
                    }
                });

                findViewById(R.id.layout_main_menu_ib_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // On the empty base64 data URL, savedUrl is loaded instead of reloading.
                        // The menu stays open afterwards.
                        if (tabs.get(currentTab).getUrl() != null && tabs.get(currentTab).getUrl().equalsIgnoreCase("data:text/html;charset=utf-8;base64,")) {
                            tabs.get(currentTab).loadUrl(tabs.get(currentTab).savedUrl);
                        } else {
                            tabs.get(currentTab).reload();
                        }

                        findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.VISIBLE);
                    }
                });

                findViewById(R.id.layout_main_menu_ib_to_forward).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On a hidden page, forward first brings the page back. Only when the page
                        // is visible does it go forward in history.
                        if (!tabs.get(currentTab).pageVisible) {
                            tabs.get(currentTab).pageVisible = true;
                            showTab(currentTab);
                        } else {
                            tabs.get(currentTab).goForward();
                        }
                        findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.VISIBLE);
                    }
                });

                ImageView themeImageView = (ImageView) findViewById(R.id.layout_main_menu_iv_theme);
                // ic_day when y.f returns true, ic_night otherwise.
                themeImageView.setImageResource(y.f(Screen_Browser.this) ? R.drawable.ic_day : R.drawable.ic_night);

                themeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writes the opposite of y.f's current result to isNightTheme. Every
                        // WebView is then detached from the old container before applyTheme and
                        // setupViews rebuild the screen, and showTab reattaches the current one.
                        // Without detachTabs, adding that WebView to the new container would
                        // throw, because it would still have a parent.
                        getSharedPreferences("DATA", MODE_PRIVATE).edit().putBoolean("isNightTheme", !y.f(Screen_Browser.this)).apply();

                        detachTabs(true);
                        App.applyTheme(Screen_Browser.this);
                        setupViews();
                        showTab(currentTab);
                    }
                });

                ImageButton fullscreen = (ImageButton) findViewById(R.id.layout_main_menu_ib_fullscreen);
                fullscreen.setImageResource(y.c(Screen_Browser.this) ? R.drawable.ic_fullscreen_exit : R.drawable.ic_fullscreen);

                fullscreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The preference is written first. setFullScreen reads the new value
                        // back after the views are rebuilt.
                        getSharedPreferences("DATA", MODE_PRIVATE).edit().putBoolean("isFullscreenMode", !y.c(Screen_Browser.this)).apply();

                        detachTabs(true);
                        setupViews();
                        showTab(currentTab);

                        App.setFullScreen(y.c(Screen_Browser.this), Screen_Browser.this);
                    }
                });

                if (tabs.get(currentTab).pageVisible) {
                    // As in showTabs, the menu background is the overlay color over a visible page
                    // and colorPrimary otherwise.
                    findViewById(R.id.layout_main_menu_rl_root).setBackgroundColor(y.b(Screen_Browser.this, R.attr.overlay));
                } else {
                    findViewById(R.id.layout_main_menu_rl_root).setBackgroundColor(y.b(Screen_Browser.this, R.attr.colorPrimary));
                }
                findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.VISIBLE);
            }
        });
        // A tap on the menu's backdrop closes the menu.
        findViewById(R.id.layout_main_menu_rl_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.GONE);
            }
        });

        // Show tabs

        findViewById(R.id.screen_browser_b_show_tabs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTabs();
            }
        });

        // A long press on the tab counter adds a normal tab without opening the overview.
        findViewById(R.id.screen_browser_b_show_tabs).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                addTab(false, true);
                return true;
            }
        });

        // Setup sites list
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.screen_browser_rv_history_input_search_queries_and_url);

        // The adapter is bound to the smart line, whose text afterTextChanged reads back through
        // siteAdapter.searchField.
        final SiteAdapter siteAdapter = new SiteAdapter(this, getSmartLine());

        recyclerView.setAdapter(siteAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        TabTouchCallback callback = new TabTouchCallback(siteAdapter, false, true);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Setup the text input field
        getSmartLine().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Collect suggestions matching the typed text
                if (!siteAdapter.searchField.getText().toString().isEmpty()) {
                    // The suggestion list is rebuilt on every edit: matching recent inputs first,
                    // then y.c and y.d entries whose url is not yet listed, then bookmarks. A
                    // match is a substring test on url or title, both lowercased with the default
                    // locale, so typing wiki matches a saved title Wiki Home. An empty field shows
                    // every recent input unfiltered.
                    String query = siteAdapter.searchField.getText().toString().toLowerCase(Locale.getDefault());
                    siteAdapter.sites = new ArrayList<>();

                    ArrayList<TitledUrl> recentInputs = y.b(siteAdapter.context, (ArrayList) null);
                    for (TitledUrl recentInput : recentInputs) {
                        if (recentInput.url.toLowerCase(Locale.getDefault()).contains(query)
                                || recentInput.title.toLowerCase(Locale.getDefault()).contains(query)) {
                            siteAdapter.sites.add(recentInput);
                        }
                    }

                    for (Suggestion entry : y.c(siteAdapter.context, null)) {
                        if (entry.link.toLowerCase(Locale.getDefault()).contains(query)
                                || entry.text.toLowerCase(Locale.getDefault()).contains(query)) {
                            // An entry is skipped when any collected item already has the same
                            // url, ignoring case.
                            boolean isNew = true;
                            for (TitledUrl item : siteAdapter.sites) {
                                if (item.url.equalsIgnoreCase(entry.link)) {
                                    isNew = false;
                                }
                            }
                            if (isNew) {
                                siteAdapter.sites.add(new TitledUrl(entry.text, entry.link));
                            }
                        }
                    }

                    for (TitledUrl entry : y.d(siteAdapter.context, null)) {
                        if (entry.url.toLowerCase(Locale.getDefault()).contains(query)
                                || entry.title.toLowerCase(Locale.getDefault()).contains(query)) {
                            boolean isNew = true;
                            for (TitledUrl item : siteAdapter.sites) {
                                if (item.url.equalsIgnoreCase(entry.url)) {
                                    isNew = false;
                                }
                            }
                            if (isNew) {
                                siteAdapter.sites.add(entry);
                            }
                        }
                    }

                    // Bookmarks are collected last, from the BOOKMARKS folder, with the same
                    // lowercased query.
                    siteAdapter.collectSites(FileUtils.getOrCreateDir(siteAdapter.context, "BOOKMARKS"), query);
                } else {
                    siteAdapter.sites = y.b(siteAdapter.context, (ArrayList) null);
                }

                siteAdapter.notifyDataSetChanged();

                // While search is open, the clear button follows the text length. Text that
                // appears while search is closed opens it.
                if (s.length() == 0) {
                    if (isSearchOpen())
                        findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).setVisibility(View.GONE);
                } else {
                    if (isSearchOpen())
                        findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).setVisibility(View.VISIBLE);
                    else
                        openSearch(null);
                }
            }
        });

        getSmartLine().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Enter on an empty field acts like Back; otherwise the text is navigated to.
                // Returning true consumes the action, so the editor's default handling does not
                // run.
                if (getSmartLine().getText().toString().isEmpty()) {
                    onBackPressed();
                } else
                    navigateToInput(getSmartLine().getText().toString());

                return true;
            }
        });
    }

    /**
     * Dispatches results by request code: 1 shows HTML code from the result in the current tab, 2
     * loads a returned url in it, 3 completes a WebView file chooser, and 4 reapplies settings to
     * every tab. Only request 3 is handled when the result is not OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // savedUrl is stored before the HTML replaces the page, so refresh, the mode
                // switch and showTab can return to the page it came from.
                tabs.get(currentTab).savedUrl = tabs.get(currentTab).getPublicURL();
                tabs.get(currentTab).loadDataWithBaseURL(null, data.getStringExtra("code"), "text/html", "UTF-8", null);
            } else if (requestCode == 2) {
                loadUrlInTab(data.getStringExtra("url"), false, false);
            } else if (requestCode == 3) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (BrowserWebView.uploadCallbackArray == null) return;
                    // parseResult turns the chooser's result intent into the Uri array the
                    // Lollipop callback expects. The callback is cleared after its single use,
                    // because a WebView file chooser callback is answered once per request.
                    Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    BrowserWebView.uploadCallbackArray.onReceiveValue(results);
                    BrowserWebView.uploadCallbackArray = null;
                } else {
                    if (BrowserWebView.uploadCallback == null) return;
                    Uri result = data == null ? null : data.getData();
                    BrowserWebView.uploadCallback.onReceiveValue(result);
                    BrowserWebView.uploadCallback = null;
                }
            } else if (requestCode == 4) {
                // Settings changes reach open tabs only here. JavaScript, automatic image loading
                // and, on Lollipop and later, third-party cookies are reapplied to every tab from
                // the SETTINGS preferences. A url in the result opens in a new tab that is shown.
                for (int i = 0; i < tabs.size(); i++) {
                    tabs.get(i).getSettings().setJavaScriptEnabled(getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("JavaScript", true));
                    tabs.get(i).getSettings().setLoadsImagesAutomatically(getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("UploadImages", true));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().setAcceptThirdPartyCookies(tabs.get(i), getSharedPreferences("SETTINGS", MODE_PRIVATE).getBoolean("Cookies", true));
                    }
                }
                if (data != null && data.getStringExtra("url") != null) {
                    loadUrlInTab(data.getStringExtra("url"), true, true);
                }
            }
        } else {
            // A canceled chooser is answered with null, which tells WebView that no file was
            // chosen.
            if (requestCode == 3) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (BrowserWebView.uploadCallbackArray == null) return;
                    BrowserWebView.uploadCallbackArray.onReceiveValue(null);
                    BrowserWebView.uploadCallbackArray = null;
                } else {
                    if (BrowserWebView.uploadCallback == null) return;
                    BrowserWebView.uploadCallback.onReceiveValue(null);
                    BrowserWebView.uploadCallback = null;
                }
            }
        }
    }

    /**
     * Back undoes the top-most thing first: a fullscreen custom view, then the tab overview, the
     * main menu, search, then page history. When history runs out, a tab with a home page returns
     * to it, and otherwise the tab is closed if others remain. Only with a single tab and nothing
     * left to undo is the list passed to y.f and the activity finished.
     */
    @Override
    public void onBackPressed() {
        if (BrowserWebView.customViewCallback != null) {
            tabs.get(currentTab).chromeClient.onHideCustomView();
            return;
        } else if (findViewById(R.id.layout_tabs_rl_root).getVisibility() == View.VISIBLE) {
            hideTabs(null);
            return;
        } else if (findViewById(R.id.layout_main_menu_rl_root).getVisibility() == View.VISIBLE) {
            findViewById(R.id.layout_main_menu_rl_root).setVisibility(View.GONE);
            return;
        } else if (isSearchOpen()) {
            closeSearch(null);
            return;
        } else if (tabs.get(currentTab).pageVisible) {
            // getUrl can be null before a page loads, so getOriginalUrl and then an empty string
            // stand in, keeping the comparison below from failing on null.
            String currentURL = tabs.get(currentTab).getUrl() == null ? (tabs.get(currentTab).getOriginalUrl() != null ? tabs.get(currentTab).getOriginalUrl() : "") : tabs.get(currentTab).getUrl();

            boolean isCodeOpen = currentURL.equalsIgnoreCase("data:text/html;charset=utf-8;base64,");

            // On the empty base64 data URL, back steps two history entries at once when it can,
            // and a single step back is never taken there.
            if (isCodeOpen && tabs.get(currentTab).canGoBackOrForward(-2)) {
                tabs.get(currentTab).goBackOrForward(-2);
                return;
            } else if (tabs.get(currentTab).canGoBack() && !isCodeOpen) {
                tabs.get(currentTab).goBack();
                return;
            } else if (tabs.get(currentTab).hasHomePage) {
                tabs.get(currentTab).pageVisible = false;
                showTab(currentTab);
                return;
            } else if (tabs.size() > 1) {
                closeTab(currentTab, false);
                return;
            }
        } else if (tabs.size() > 1) {
            closeTab(currentTab, false);
            return;
        }

        y.f(this, tabs);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A single tab showing no page is reused for the incoming URL or web search; otherwise a
        // new tab is opened and shown. The same rule applies when onCreate passes the launch
        // intent here.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (tabs.size() == 1 && !tabs.get(0).pageVisible) {
                loadUrlInTab(intent.getDataString(), false, false);
            } else {
                loadUrlInTab(intent.getDataString(), true, true);
            }
        }

        if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
            if (tabs.size() == 1 && !tabs.get(0).pageVisible) {
                loadUrlInTab(y.a(this).buildSearchUrl(intent.getStringExtra(SearchManager.QUERY)), false, false);
            } else {
                loadUrlInTab(y.a(this).buildSearchUrl(intent.getStringExtra(SearchManager.QUERY)), true, true);
            }
        }

        // ACTION_ASSIST only opens the search bar.
        if (Intent.ACTION_ASSIST.equals(intent.getAction())) {
            openSearch(null);
        }

        // setIntent makes getIntent return this latest intent instead of the one that started the
        // activity.
        setIntent(intent);

        super.onNewIntent(intent);
    }

    /**
     * Unlike onResume, this pauses every tab, including the current one, and pauseTimers halts
     * timers for all WebViews in the process.
     */
    @Override
    public void onPause() {
        CookieSyncManager.getInstance().stopSync();
        super.onPause();

        for (BrowserWebView browser : tabs) {
            browser.onPause();
            browser.pauseTimers();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters whichever connectivity listener onCreate registered. The static tabs list is
        // left as it is.
        super.onDestroy();
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }
}
