/*
 * Turns the platform WebView into one browser tab that reports its page events to the hosting
 * Screen_Browser activity and to the static tab list that all tabs share. configure() attaches
 * pageClient, chromeClient, downloadClient and a JsBridge exposed as JSI, and both constructors
 * run it before the view is used. Page start, finish, title and icon events refresh the row for
 * tabIndex in Screen_Browser.tabsAdapter. Outside private mode, each visited link is moved to the
 * front of the stored suggestion list. Touch input passes through a NestedScrollingChildHelper so
 * a scrolling parent can take vertical scroll first, and a long press opens a bottom dialog whose
 * actions depend on what was hit.
 */
package app.browser.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import b.r.y;

import app.data.Suggestion;
import app.data.TitledUrl;

import com.CynoTo.XPBrowser.App;
import com.CynoTo.XPBrowser.R;
import com.CynoTo.XPBrowser.Screen_Browser;
import com.CynoTo.XPBrowser.Screen_FileManager;
import com.CynoTo.XPBrowser.Screen_SourceCode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BrowserWebView extends WebView implements View.OnCreateContextMenuListener, NestedScrollingChild {
    /**
     * Static, so one value serves every tab. It is non-null only while a page's full-screen custom
     * view is shown, and while it is set onProgressChanged leaves the shared progress bar alone.
     */
    public static WebChromeClient.CustomViewCallback customViewCallback;

    public static ValueCallback<Uri> uploadCallback;
    /**
     * Holds the callback of the file chooser that is waiting for an answer. onShowFileChooser
     * first answers any older callback with null and then replaces it, so only one chooser request
     * is ever pending.
     */
    public static ValueCallback<Uri[]> uploadCallbackArray;

    /**
     * Set on every long press and read when a dialog button is clicked rather than when the button
     * is built. Because the field is static, the last menu opened in any tab decides what the
     * buttons act on.
     */
    public static String hitTestUrl = "";
    /**
     * Position of this tab in Screen_Browser.tabs. It selects the adapter row to refresh and is
     * compared with Screen_Browser.currentTab so that only the visible tab changes the shared
     * toolbar and progress bar.
     */
    public int tabIndex;
    /**
     * When privateMode is true, history and suggestion updates are skipped, and form data,
     * passwords, app cache, databases and third-party cookies are switched off in configure().
     * pageVisible decides whether getPublicTitle shows the page title or the app name.
     */
    public boolean privateMode = false, pageVisible = false, hasHomePage = true;
    /**
     * The real address to show while the view holds the generated error page, an empty URL or
     * about:blank. onReceivedError sets it before it loads the error markup.
     */
    public String savedUrl = "";
    public NestedScrollingChildHelper nestedScrollHelper;
    /**
     * Total amount the view has moved in its window during the current gesture. It is reset on
     * ACTION_DOWN and added to every event so WebView sees coordinates that do not jump as the
     * parent scrolls.
     */
    public int totalScrollY;
    public int lastTouchY;
    /**
     * Reused output arrays for the nested-scroll calls, so no new array is allocated for each move
     * event. Index 1 holds the vertical value.
     */
    public final int[] scrollOffset = new int[2];
    public final int[] scrollConsumed = new int[2];

    /**
     * Routes link clicks through handleUri, keeps the tab row and the suggestion feed current as
     * pages load, and replaces network failures with a generated error page.
     */
    public WebViewClient pageClient = new WebViewClient() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest intent) {
            // Used from API 21, which passes the request; the older String overload below covers
            // earlier releases, and both go through the same handleUri.
            return handleUri((BrowserWebView) view, intent.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String intent) {
            return handleUri((BrowserWebView) view, Uri.parse(intent));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The tab row is refreshed as soon as loading starts so its state follows the new
            // page, and the full tab list is then passed to y.f.
            super.onPageStarted(view, url, favicon);
            Screen_Browser.tabsAdapter.notifyItemChanged(tabIndex);
            y.f(getContext(), Screen_Browser.tabs);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Screen_Browser.tabsAdapter.notifyItemChanged(tabIndex);
            if (!privateMode) {
                // An empty title stands in for a null one. When the URL is the bare data: prefix
                // left by the error page, savedUrl is recorded instead so the feed holds the
                // address that failed. A new entry starts with kind 1.
                Suggestion suggestion = new Suggestion((view.getTitle() == null) ? "" : view.getTitle(),
                        ((url.equalsIgnoreCase("data:text/html;charset=utf-8;base64,") ? savedUrl : url)), 1);
                ArrayList<Suggestion> oldSuggestions = y.c(getContext(), null);
                // Matching ignores case and stops at the first hit. A match passes its kind on
                // plus one and is removed so the link is not listed twice. For example, a link
                // stored with kind 2 comes back with kind 3 at index 0.
                for (int i = 0; i < oldSuggestions.size(); i++) {
                    if (oldSuggestions.get(i).link.equalsIgnoreCase(suggestion.link)) {
                        suggestion.kind = oldSuggestions.get(i).kind + 1;
                        oldSuggestions.remove(i);
                        break;
                    }
                }
                // Newest entries go first; the changed list is then handed back to y.c.
                oldSuggestions.add(0, suggestion);
                y.c(getContext(), oldSuggestions);
                // The feed list is refreshed only when its RecyclerView already has an adapter,
                // which is not the case before the feed has been set up.
                if (((RecyclerView) (((Screen_Browser) getContext()).findViewById(R.id.layout_feed_rv_links))).getAdapter() != null) {
                    ((RecyclerView) (((Screen_Browser) getContext()).findViewById(R.id.layout_feed_rv_links))).getAdapter().notifyDataSetChanged();
                }
            }
            y.f(getContext(), Screen_Browser.tabs);
        }

        // Returns true, so the WebView never loads the link by itself, except when an intent: URI
        // cannot be parsed. Known schemes go to an outside app only if resolveActivity finds one,
        // which avoids ActivityNotFoundException. If none is found the link is dropped and the
        // page stays as it is.
        public boolean handleUri(BrowserWebView view, Uri intent) {
            if (intent.getScheme() != null && intent.getScheme().equals("market")) {
                Intent Shop = new Intent(Intent.ACTION_VIEW);
                Shop.setData(intent);
                // NEW_TASK starts the store app in its own task, apart from the browser's back
                // stack.
                Shop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Shop.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(Shop);
                }
                return true;
            } else if (intent.getScheme() != null && intent.getScheme().equals("mailto")) {
                // ACTION_SENDTO with the mailto URI limits the chooser to mail apps. The subject
                // is left empty and a fixed signature is put in the body.
                Intent Email = new Intent(Intent.ACTION_SENDTO, intent);
                Email.putExtra(Intent.EXTRA_SUBJECT, "");
                Email.putExtra(Intent.EXTRA_TEXT,
                        "\n\n---\nXP Browser" + "\n" + "https://play.google.com/store/apps/details?id=com.example.app");
                if (Email.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(Email);
                }
                return true;
            } else if (intent.getScheme() != null && intent.getScheme().equals("tel")) {
                // ACTION_DIAL only fills in the dialer, so no call permission is needed and the
                // user still has to place the call.
                Intent Call = new Intent(Intent.ACTION_DIAL);
                Call.setData(intent);
                if (Call.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(Call);
                }
                return true;
            } else if (intent.getScheme() != null && intent.getScheme().equals("geo")) {
                Intent Map = new Intent(Intent.ACTION_VIEW);
                Map.setData(intent);
                if (Map.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(Map);
                }
                return true;
            } else if (intent.getScheme() != null && intent.getScheme().equals("intent")) {
                try {
                    // URI_INTENT_SCHEME reads the action, data and extras that the intent: URI
                    // carries.
                    Intent other = Intent.parseUri(intent.toString(), Intent.URI_INTENT_SCHEME);
                    // Web pages may only reach browsable activities, never a fixed component
                    other.addCategory(Intent.CATEGORY_BROWSABLE);
                    other.setComponent(null);
                    other.setSelector(null);
                    if (other.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(other);
                    }
                } catch (URISyntaxException e) {
                    // Returning false here lets the WebView deal with the unparseable intent: link
                    // itself.
                    return false;
                }
                return true;
            } else if (intent.getScheme() != null && intent.getScheme().equals("rtsp")) {
                Intent other = new Intent(Intent.ACTION_VIEW, intent);
                if (other.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(other);
                }
                return true;
            } else {
                // Any other scheme, including http and https, is loaded explicitly in the same
                // view, which is why the method still returns true.
                view.loadUrl(intent.toString());
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                savedUrl = failingUrl;
                URL url = new URL(failingUrl);
                String lineTWO = (url.getProtocol() + "://" + url.getHost() + "/");
                String lineTHREE = "<a href=\"" + lineTWO + "\">" + lineTWO + "</a>" + failingUrl.replaceAll(lineTWO, "");
                String note_text_web_archive = "<a href=\"http://web.archive.org/web/*/" + failingUrl + "\">WEB Archive</a>";
                String note_text_google_cache = "<a href=\"http://webcache.googleusercontent.com/search?q=cache:" + failingUrl + "\">Google Cache</a>";
                String data = "<html>" +
                        "<head>" +
                        "<meta name=\"theme-color\" content=\"#AA0000\">" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
                        "<title>ERROR " + errorCode + "</title>" +
                        "</head>" +
                        "<body bgcolor=\"#FFFFFF\">" +
                        "<hr>" +
                        "<center><b><font color=\"#FF0000\">" +
                        "<h1>ERROR " + errorCode + "</h1>" +
                        "<br>" +
                        "<h3>" + description + "</h3>" +
                        "<br>" +
                        "<h5>" + lineTHREE + "</h5>" +
                        "</font></b></center>" +
                        "<hr>" +
                        "<table border=\"2\" width=\"100%\"><tr><th width=\"50%\">" + note_text_google_cache + "</th><th width=\"50%\">" + note_text_web_archive + "</th></tr></table>" +
                        "</body>" +
                        "</html>";
                // A null base URL leaves the view on the data: address that onPageFinished,
                // onReceivedTitle and getPublicURL map back to savedUrl.
                view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                Screen_Browser.tabsAdapter.notifyItemChanged(tabIndex);
            } catch (MalformedURLException ignored) {
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SSL decision is left to the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error);
        }
    };

    /**
     * Answers page permission and file requests, mirrors load progress on the shared toolbar of
     * the visible tab, opens popup windows as new tabs and handles full-screen video.
     */
    public WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // PermissionRequest exists only from API 21, so below that nothing answers. Because
            // the dialog cannot be cancelled, every request ends in grant or deny, and a grant
            // passes on exactly the resources the page asked for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The page gets its camera, microphone or media id only once the user allows it.
                new AlertDialog.Builder(getContext())
                        .setMessage(getResources().getString(R.string.permission_request, request.getOrigin(), TextUtils.join(", ", request.getResources())))
                        .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An older chooser is answered with null first, so its page is not left waiting for a
            // result.
            if (uploadCallbackArray != null) {
                uploadCallbackArray.onReceiveValue(null);
            }
            uploadCallbackArray = filePathCallback;
            // The app's own file manager is the chooser's main target. Camera, video and sound
            // recording are added as extra initial intents. The result comes back to
            // Screen_Browser under request code 3.
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Intent takeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Intent soundRecorder = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            Intent fileSelectionIntent = new Intent(getContext(), Screen_FileManager.class);
            fileSelectionIntent.setAction(Intent.ACTION_GET_CONTENT);
            fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileSelectionIntent.setType("*/*");
            Intent chooserIntent = Intent.createChooser(fileSelectionIntent, getResources().getString(R.string.choose_file_for_upload));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePicture, takeVideo, soundRecorder});
            ((Screen_Browser) getContext()).startActivityForResult(chooserIntent, 3);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the visible tab, and only while no custom view is shown, touches the shared
            // progress bar. injectScript(2) runs at every progress step, so the theme colour is
            // read again as the page builds.
            if (customViewCallback == null && tabIndex == Screen_Browser.currentTab) {
                injectScript(2);
                // At 100 the bar is hidden and the end button shows the menu icon again. Below 100
                // it shows the cross. The icon is left alone while search is open.
                if (newProgress == 100) {
                    ((Screen_Browser) getContext()).findViewById(R.id.screen_browser_pb_main_progress).setVisibility(View.GONE);
                    if (!((Screen_Browser) getContext()).isSearchOpen()) {
                        ((ImageButton) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading))).setImageResource(R.drawable.ic_more_vert);
                    }
                } else {
                    ((Screen_Browser) getContext()).findViewById(R.id.screen_browser_pb_main_progress).setVisibility(View.VISIBLE);
                    // The animated setProgress overload exists only from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ((ProgressBar) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_pb_main_progress))).setProgress(newProgress, true);
                    } else {
                        ((ProgressBar) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_pb_main_progress))).setProgress(newProgress);
                    }
                    if (!((Screen_Browser) getContext()).isSearchOpen()) {
                        ((ImageButton) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading))).setImageResource(R.drawable.ic_cross);
                    }
                }
            }
            // The address field's hint shows the address of the visible tab, or the placeholder
            // text when getPublicURL is empty.
            if (tabIndex == Screen_Browser.currentTab) {
                (((Screen_Browser) getContext()).getSmartLine()).setHint(getPublicURL().isEmpty() ? (getResources().getString(R.string.url_or_search_query)) : getPublicURL());
            }
            Screen_Browser.tabsAdapter.notifyItemChanged(tabIndex);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Reads the href of the focused node from the message data under "url". If there is
            // one, it opens as a new tab and true is returned. Otherwise false tells the WebView
            // that no window was created.
            final Message result = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(result);
            String lineOne = result.getData().getString("url");
            if (lineOne != null && !lineOne.isEmpty()) {
                ((Screen_Browser) getContext()).loadUrlInTab(result.getData().getString("url"), true, true);
                return true;
            }
            return false;
        }

        @Override
        public void onCloseWindow(WebView window) {
            ((Screen_Browser) getContext()).closeTab(tabIndex, false);
            super.onCloseWindow(window);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // The callback is stored first, so progress handling stops while the page's video view
            // replaces the whole activity content in landscape full screen.
            customViewCallback = callback;
            ((Screen_Browser) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            ((Screen_Browser) getContext()).detachTabs(false);
            ((Screen_Browser) getContext()).setContentView(view);
            App.setFullScreen(true, getContext());
        }

        @Override
        public void onHideCustomView() {
            // Steps are undone in order. The page is told the view is gone, the callback is
            // cleared so progress updates resume, and orientation goes back to the user's choice.
            // setupViews rebuilds the layout before showTab, because setContentView replaced it.
            // Full screen then follows the value y.c returns.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            ((Screen_Browser) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            ((Screen_Browser) getContext()).setupViews();
            ((Screen_Browser) getContext()).showTab(Screen_Browser.currentTab);
            App.setFullScreen(y.c(getContext()), getContext());
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            // The icon is handed to y.a under a key built from the host. For example, a page on
            // example.org gives "favicon-example.org". The tab row and the feed are then redrawn.
            y.a(getContext(), "favicon-" + Uri.parse(view.getUrl()).getHost(), icon);
            Screen_Browser.tabsAdapter.notifyItemChanged(tabIndex);
            if (((RecyclerView) (((Screen_Browser) getContext()).findViewById(R.id.layout_feed_rv_links))).getAdapter() != null) {
                ((RecyclerView) (((Screen_Browser) getContext()).findViewById(R.id.layout_feed_rv_links))).getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Screen_Browser.tabsAdapter.notifyItemChanged(tabIndex);
            // Every stored TitledUrl whose url matches the original URL gets the new title, with
            // no early break. The suggestion entry is then moved to the front the same way as in
            // onPageFinished.
            if (!privateMode) {
                ArrayList<TitledUrl> oldUrls = y.b(getContext(), (ArrayList<TitledUrl>) null);
                for (int i = 0; i < oldUrls.size(); i++) {
                    if (oldUrls.get(i).url.equalsIgnoreCase(view.getOriginalUrl())) {
                        oldUrls.get(i).title = title;
                    }
                }
                y.b(getContext(), oldUrls);
                Suggestion suggestion = new Suggestion(title,
                        ((view.getUrl().equalsIgnoreCase("data:text/html;charset=utf-8;base64,")) ? savedUrl : view.getUrl()), 1);
                ArrayList<Suggestion> oldFeeds = y.c(getContext(), null);
                for (int i = 0; i < oldFeeds.size(); i++) {
                    if (oldFeeds.get(i).link.equalsIgnoreCase(suggestion.link)) {
                        suggestion.kind = oldFeeds.get(i).kind + 1;
                        oldFeeds.remove(i);
                        break;
                    }
                }
                oldFeeds.add(0, suggestion);
                y.c(getContext(), oldFeeds);
                if (((RecyclerView) (((Screen_Browser) getContext()).findViewById(R.id.layout_feed_rv_links))).getAdapter() != null) {
                    ((RecyclerView) (((Screen_Browser) getContext()).findViewById(R.id.layout_feed_rv_links))).getAdapter().notifyDataSetChanged();
                }
            }
            y.f(getContext(), Screen_Browser.tabs);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // On API 23 and later, the app's own location permissions are requested with request
            // code 0 before the page is asked about. The third argument, false, means the answer
            // is not retained, so the origin is asked again next time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Screen_Browser) getContext()).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
            // The origin gets the location only once the user allows it, and only for this page.
            new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.permission_request, origin, Manifest.permission.ACCESS_FINE_LOCATION))
                    .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    };

    /**
     * A download passes the file URL, the current page address from getPublicURL and the reported
     * content length to Screen_Browser.startDownload.
     */
    public DownloadListener downloadClient = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            ((Screen_Browser) getContext()).startDownload(url, getPublicURL(), contentLength);
        }
    };

    /**
     * Both constructors end in configure(), which sets the clients and settings.
     */
    public BrowserWebView(Context context) {
        super(context);
        configure();
    }

    public BrowserWebView(Context context, boolean privateBrowsing, boolean hasHomePage) {
        super(context);
        // The mode flags must be set before configure(), because configure reads privateMode for
        // form data, passwords, caches and cookies.
        privateMode = privateBrowsing;
        this.hasHomePage = hasHomePage;
        configure();
    }

    public final void configure() {
        // The helper must exist before setNestedScrollingEnabled, because the override below
        // forwards straight to it.
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        setWebViewClient(pageClient);
        setWebChromeClient(chromeClient);
        setDownloadListener(downloadClient);
        setOnCreateContextMenuListener(this);
        setLongClickable(false);
        // File pages may not read other file URLs or other origins. These settings exist from API
        // 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            (getSettings()).setAllowUniversalAccessFromFileURLs(false);
            (getSettings()).setAllowFileAccessFromFileURLs(false);
        }
        // Media may start without a user gesture; this setting exists from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            (getSettings()).setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // The user agent is the platform default plus the app's version name. If the package
        // lookup fails, the default user agent set by the platform stays in place.
        try {
            (getSettings()).setUserAgentString(WebSettings.getDefaultUserAgent(getContext()) + " XPBrowser/" +
                    getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException ignored) {
        }
        (getSettings()).setLoadWithOverviewMode(false);
        (getSettings()).setUseWideViewPort(true);
        (getSettings()).setJavaScriptEnabled(getContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("JavaScript", true));
        (getSettings()).setBuiltInZoomControls(true);
        (getSettings()).setSupportZoom(true);
        (getSettings()).setDisplayZoomControls(false);
        (getSettings()).setSupportMultipleWindows(true);
        (getSettings()).setSaveFormData(!privateMode);
        (getSettings()).setSavePassword(!privateMode);
        (getSettings()).setJavaScriptCanOpenWindowsAutomatically(true);
        (getSettings()).setPluginState(WebSettings.PluginState.ON_DEMAND);
        (getSettings()).setTextSize(WebSettings.TextSize.NORMAL);
        (getSettings()).setAllowFileAccess(true);
        (getSettings()).setAllowContentAccess(true);
        (getSettings()).setGeolocationEnabled(true);
        (getSettings()).setLoadsImagesAutomatically(getContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("UploadImages", true));
        (getSettings()).setAppCacheMaxSize(1024 * 1024 * 32); // 32 MiB
        (getSettings()).setAppCachePath(getContext().getFilesDir().getAbsolutePath() + "/cache/");
        (getSettings()).setAppCacheEnabled(!privateMode);
        (getSettings()).setDatabaseEnabled(!privateMode);
        (getSettings()).setDatabasePath(getContext().getFilesDir().getAbsolutePath() + "/databases/");
        (getSettings()).setCacheMode(WebSettings.LOAD_DEFAULT);
        (getSettings()).setDomStorageEnabled(true);
        (getSettings()).setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        (getSettings()).setEnableSmoothTransition(true);
        (getSettings()).setRenderPriority(WebSettings.RenderPriority.NORMAL);
        (getSettings()).setDefaultTextEncodingName("utf-8");
        // Third-party cookies are accepted only outside private mode and only when the "Cookies"
        // preference is on, which it is by default. The call exists from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, !privateMode && getContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("Cookies", true));
        }
        // Every page loaded in this view can call the JsBridge methods as window.JSI.
        addJavascriptInterface(new JsBridge(), "JSI");
    }

    /**
     * JavaScript is switched on for the injected javascript: URL and then set back to the
     * "JavaScript" preference, so the script runs even when the user turned scripting off. Case 1
     * sends the page markup to showHTML. Case 2 sends the theme-color meta content, or the string
     * 'null' when there is none. Any other number loads nothing.
     */
    public void injectScript(int which) {
        (getSettings()).setJavaScriptEnabled(true);
        String string;
        switch (which) {
            case 1:
                string = "javascript:window.JSI.showHTML('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');";
                loadUrl(string);
                break;
            case 2:
                string = "javascript:" +
                        "window.JSI.customizeBrowserAfterLoadPage(" +
                        "document.getElementsByName('theme-color').length > 0 ? " +
                        "document.getElementsByName('theme-color')[0].getAttribute('content') : " +
                        "'null');";
                loadUrl(string);
                break;
        }
        (getSettings()).setJavaScriptEnabled(getContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("JavaScript", true));
    }

    /**
     * The nested-scroll overrides forward to the helper. The trailing 0 is ViewCompat.TYPE_TOUCH,
     * since scrolling here comes only from the finger.
     */
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, 0);
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        return nestedScrollHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll(0);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A copy is changed instead of the caller's event, so the offsets added below do not reach
        // other listeners.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = trackedEvent.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            totalScrollY = 0;
        }

        int eventY = (int) trackedEvent.getY();
        trackedEvent.offsetLocation(0, totalScrollY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive deltaY means the finger moved up. Example: lastTouchY 500 and eventY
                // 480 give 20. If the parent uses 12 and moves this view up by 12, scrollOffset[1]
                // is -12. deltaY becomes 8, lastTouchY 492 and totalScrollY -12.
                int deltaY = lastTouchY - eventY;

                // Dispatch pre-scroll event to parent
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    lastTouchY = eventY - scrollOffset[1];
                    trackedEvent.offsetLocation(0, -scrollOffset[1]);
                    totalScrollY += scrollOffset[1];
                }

                // Dispatch scroll event to parent and check if parent handled scroll
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    totalScrollY += scrollOffset[1];
                    lastTouchY -= scrollOffset[1];
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                break;
        }

        // WebView gets the adjusted copy, so its own scrolling follows the finger relative to the
        // moved view.
        return super.onTouchEvent(trackedEvent);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public String getPublicTitle() {
        // The app name is shown until pageVisible is set. After that the page title is shown, or
        // the public URL when there is no title.
        return pageVisible ? (getTitle() == null ? getPublicURL() : getTitle()) : getResources().getString(R.string.app_name);
    }

    /**
     * getUrl is tried first, then getOriginalUrl. savedUrl replaces an empty result, the data:
     * error address or about:blank. The result is percent-decoded, so "a%20b" becomes "a b".
     */
    public String getPublicURL() {
        String url = "";
        if (getUrl() != null && !getUrl().isEmpty()) {
            url = getUrl();
        } else if (getOriginalUrl() != null) {
            url = getOriginalUrl();
        }
        if (url.contains("data:text/html;charset=utf-8;base64,") || url.isEmpty() || url.contains("about:blank")) {
            url = savedUrl;
        }
        return Uri.decode(url);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The dialog is built from a layout whose rows start hidden. Each hit type below reveals
        // and wires its own rows. Types not listed return before show(), so no dialog appears.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_content_web_menu, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(inflate);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Проверяем результат!
            final WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(wmlp);
        }

        // For links this is the target URL, for images the source, and for phone, geo and email
        // hits the text that was hit.
        BrowserWebView.hitTestUrl = getHitTestResult().getExtra();
        switch (this.getHitTestResult().getType()) {
            case HitTestResult.ANCHOR_TYPE:
            case HitTestResult.SRC_ANCHOR_TYPE:
                // Links starting with "sms" get no rows, yet the break still reaches
                // dialog.show().
                if (!hitTestUrl.startsWith("sms")) {
                    inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setVisibility(View.VISIBLE);
                    // Tapping the row copies the decoded link and passes it to y.a. A long press
                    // shares it as plain text through a chooser titled with the link.
                    inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Url", Uri.decode(hitTestUrl)));
                            }
                            y.a(getContext(), Uri.decode(hitTestUrl), Toast.LENGTH_SHORT);
                        }
                    });
                    inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, Uri.decode(hitTestUrl));
                            share.setType("text/plain");
                            getContext().startActivity(Intent.createChooser(share, Uri.decode(hitTestUrl)));
                            return true;
                        }
                    });
                    ((TextView) inflate.findViewById(R.id.dialog_content_web_menu_tv_1)).setText(Uri.decode(hitTestUrl));
                    inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setVisibility(View.VISIBLE);
                    ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1))).setImageResource(R.drawable.ic_open_in_new);
                    // Closes the dialog and sends the stored link to loadUrlInTab.
                    inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ((Screen_Browser) getContext()).loadUrlInTab(BrowserWebView.hitTestUrl, true, false);
                        }
                    });
                }
                break;
            // The hit extra is the bare number. The first button dials it through a tel: URI. The
            // second opens the contacts insert screen with the number in the "phone" extra.
            case HitTestResult.PHONE_TYPE:
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setVisibility(View.VISIBLE);
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Phone", Uri.decode(hitTestUrl)));
                        }
                        y.a(getContext(), Uri.decode(hitTestUrl), Toast.LENGTH_SHORT);
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, Uri.decode(hitTestUrl));
                        share.setType("text/plain");
                        getContext().startActivity(Intent.createChooser(share, Uri.decode(hitTestUrl)));
                        return true;
                    }
                });
                ((TextView) inflate.findViewById(R.id.dialog_content_web_menu_tv_1)).setText(Uri.decode(hitTestUrl));
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1))).setImageResource(R.drawable.ic_phone);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + hitTestUrl)));
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_2).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_1_ib_2))).setImageResource(R.drawable.ic_person_add);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_2).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent sendIntent = new Intent(Intent.ACTION_INSERT);
                        sendIntent.putExtra("phone", Uri.decode(hitTestUrl));
                        sendIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        getContext().startActivity(sendIntent);
                    }
                });
                break;
            // The hit extra is address text. The map button sends it as a search query, so "1 Main
            // St" gives "geo:0,0?q=1+Main+St".
            case HitTestResult.GEO_TYPE:
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setVisibility(View.VISIBLE);
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Geo", hitTestUrl));
                        }
                        y.a(getContext(), hitTestUrl, Toast.LENGTH_SHORT);
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, hitTestUrl);
                        share.setType("text/plain");
                        getContext().startActivity(Intent.createChooser(share, hitTestUrl));
                        return true;
                    }
                });
                ((TextView) inflate.findViewById(R.id.dialog_content_web_menu_tv_1)).setText(hitTestUrl);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1))).setImageResource(R.drawable.ic_map);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + URLEncoder.encode(hitTestUrl))));
                    }
                });
                break;
            // The hit extra is the bare address, so the send button adds the mailto: scheme before
            // opening it.
            case HitTestResult.EMAIL_TYPE:
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setVisibility(View.VISIBLE);
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Mail", hitTestUrl));
                        }
                        y.a(getContext(), hitTestUrl, Toast.LENGTH_SHORT);
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, hitTestUrl);
                        share.setType("text/plain");
                        getContext().startActivity(Intent.createChooser(share, hitTestUrl));
                        return true;
                    }
                });
                ((TextView) inflate.findViewById(R.id.dialog_content_web_menu_tv_1)).setText(hitTestUrl);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1))).setImageResource(R.drawable.ic_send);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + hitTestUrl)));
                    }
                });
                break;
            // The hit extra is the image source. One button opens it in a tab. The other downloads
            // it with the current page as the second argument and 0 as the length, since the size
            // is not known.
            case HitTestResult.IMAGE_TYPE:
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setVisibility(View.VISIBLE);
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Url", Uri.decode(hitTestUrl)));
                        }
                        y.a(getContext(), Uri.decode(hitTestUrl), Toast.LENGTH_SHORT);
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, Uri.decode(hitTestUrl));
                        share.setType("text/plain");
                        getContext().startActivity(Intent.createChooser(share, Uri.decode(hitTestUrl)));
                        return true;
                    }
                });
                ((TextView) inflate.findViewById(R.id.dialog_content_web_menu_tv_1)).setText(Uri.decode(hitTestUrl));
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1))).setImageResource(R.drawable.ic_image);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ((Screen_Browser) getContext()).loadUrlInTab(BrowserWebView.hitTestUrl, true, false);
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_2).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_1_ib_2))).setImageResource(R.drawable.ic_downloads);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_2).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ((Screen_Browser) getContext()).startDownload(BrowserWebView.hitTestUrl, getPublicURL(), 0);
                    }
                });
                break;
            case HitTestResult.IMAGE_ANCHOR_TYPE:
            case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                // For images inside links the hit extra is the image, while the link's href
                // arrives only in a message from requestFocusNodeHref. Row 1 acts on the link and
                // row 2 on the image.
                final Message hitTestMsg = getHandler().obtainMessage();
                this.requestFocusNodeHref(hitTestMsg);
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setVisibility(View.VISIBLE);
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each action asks the current tab for the href again and acts only when
                        // that handler receives it. A null "url" is ignored. A Handler made this
                        // way is bound to the looper of the UI thread that runs the click.
                        final Message updateSelectedUrl = new Handler() {
                            @Override
                            public void handleMessage(Message msgMessage) {
                                String selectedUrl = (String) msgMessage.getData().get("url");
                                if (selectedUrl != null) {
                                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (clipboard != null) {
                                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Url", Uri.decode(selectedUrl)));
                                    }
                                    y.a(getContext(), Uri.decode(selectedUrl), Toast.LENGTH_SHORT);
                                }
                            }
                        }.obtainMessage();
                        Screen_Browser.tabs.get(Screen_Browser.currentTab).requestFocusNodeHref(updateSelectedUrl);
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final Message updateSelectedUrl = new Handler() {
                            @Override
                            public void handleMessage(Message msgMessage) {
                                String selectedUrl = (String) msgMessage.getData().get("url");
                                if (selectedUrl != null) {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_TEXT, Uri.decode(selectedUrl));
                                    share.setType("text/plain");
                                    getContext().startActivity(Intent.createChooser(share, Uri.decode(selectedUrl)));
                                }
                            }
                        }.obtainMessage();
                        Screen_Browser.tabs.get(Screen_Browser.currentTab).requestFocusNodeHref(updateSelectedUrl);
                        return true;
                    }
                });
                ((TextView) inflate.findViewById(R.id.dialog_content_web_menu_tv_1)).setText(Uri.decode(hitTestMsg.getData().getString("url")));
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1))).setImageResource(R.drawable.ic_open_in_new);
                inflate.findViewById(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        final Message updateSelectedUrl = new Handler() {
                            @Override
                            public void handleMessage(Message msgMessage) {
                                String selectedUrl = (String) msgMessage.getData().get("url");
                                if (selectedUrl != null) {
                                    ((Screen_Browser) getContext()).loadUrlInTab(selectedUrl, true, false);
                                }
                            }
                        }.obtainMessage();
                        Screen_Browser.tabs.get(Screen_Browser.currentTab).requestFocusNodeHref(updateSelectedUrl);
                    }
                });
                // The second row holds the image source from hitTestUrl, with copy, share, open
                // and download actions like IMAGE_TYPE.
                inflate.findViewById(R.id.dialog_content_web_menu_ll_2).setVisibility(View.VISIBLE);
                inflate.findViewById(R.id.dialog_content_web_menu_ll_2).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Url", Uri.decode(hitTestUrl)));
                        }
                        y.a(getContext(), Uri.decode(hitTestUrl), Toast.LENGTH_SHORT);
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_ll_2).setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, Uri.decode(hitTestUrl));
                        share.setType("text/plain");
                        getContext().startActivity(Intent.createChooser(share, Uri.decode(hitTestUrl)));
                        return true;
                    }
                });
                ((TextView) inflate.findViewById(R.id.dialog_content_web_menu_tv_2)).setText(Uri.decode(hitTestUrl));
                inflate.findViewById(R.id.dialog_content_web_menu_2_ib_1).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_2_ib_1))).setImageResource(R.drawable.ic_image);
                inflate.findViewById(R.id.dialog_content_web_menu_2_ib_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ((Screen_Browser) getContext()).loadUrlInTab(BrowserWebView.hitTestUrl, true, false);
                    }
                });
                inflate.findViewById(R.id.dialog_content_web_menu_2_ib_2).setVisibility(View.VISIBLE);
                ((ImageButton) (inflate.findViewById(R.id.dialog_content_web_menu_2_ib_2))).setImageResource(R.drawable.ic_downloads);
                inflate.findViewById(R.id.dialog_content_web_menu_2_ib_2).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ((Screen_Browser) getContext()).startDownload(BrowserWebView.hitTestUrl, getPublicURL(), 0);
                    }
                });
                break;
            default:
                return;
        }
        dialog.show();
    }

    public class JsBridge {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showHTML(String html) {
            // The page markup goes to the source screen in the "code" extra under request code 1.
            Intent inspect = new Intent(getContext(), Screen_SourceCode.class);
            inspect.putExtra("code", html);
            ((Screen_Browser) getContext()).startActivityForResult(inspect, 1);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void customizeBrowserAfterLoadPage(final String s) {
            // The bridge is called on a background thread, and views may only be touched on the UI thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // The call is posted to the view's UI thread and runs again there, then this pass
                // returns.
                post(new Runnable() {
                    @Override
                    public void run() {
                        customizeBrowserAfterLoadPage(s);
                    }
                });
                return;
            }
            int color;
            try {
                // The string 'null' from injectScript and any colour that cannot be parsed both
                // become 0. A parsed colour that is fully transparent black is also 0 and is
                // treated the same way.
                color = s.equalsIgnoreCase("null") ? 0 : Color.parseColor(s);
            } catch (IllegalArgumentException e) {
                // A colour Color.parseColor can't read, such as #abc or rgb(...), counts as none.
                color = 0;
            }
            // With no page colour, the value y.b returns for colorPrimaryDark is used. Very bright
            // greens are darkened so the white text stays readable. Example: #33FF66 has green
            // 255, so delta is 51 over 204 (0xCC). Red 51 becomes 0, green 204 and blue 51, giving
            // #00CC33.
            if (color == 0) {
                color = y.b(getContext(), R.attr.colorPrimaryDark);
            } else if (Color.green(color) > Color.green(Color.parseColor("#00CC00"))) {
                int deltaColored = Color.green(color) - Color.green(Color.parseColor("#00CC00"));
                color = Color.rgb((Color.red(color) >= deltaColored) ? (Color.red(color) - deltaColored) : 0,
                        Color.green(color) - deltaColored,
                        (Color.blue(color) >= deltaColored) ? (Color.blue(color) - deltaColored) : 0);
            }
            androidx.appcompat.app.ActionBar actionBar = ((Screen_Browser) getContext()).getSupportActionBar();
            if (actionBar != null) {
                // Color.rgb forces full opacity, so a translucent page colour still gives a solid
                // bar.
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(Color.red(color), Color.green(color), Color.blue(color))));
            }
            ((Screen_Browser) getContext()).getSmartLine().setTextColor(Color.WHITE);
            ((Screen_Browser) getContext()).getSmartLine().setHintTextColor(Color.argb(127, Color.red(0xFFFFFFFF), Color.green(0xFFFFFFFF), Color.blue(0xFFFFFFFF)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Drawable drawable = ((Screen_Browser) getContext()).getSmartLine().getTextCursorDrawable();
                if (drawable != null) {
                    drawable.setTint(Color.WHITE);
                }
            }
            (((ImageButton) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading))))
                    .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            // The factor is 170/255, about 0.667. The progress track is the theme colour darkened
            // to two thirds, so a red of 204 becomes 136, while the filled part uses the colour
            // itself.
            float factor = (float) Color.red(Color.parseColor("#AA0000")) / (float) Color.red(Color.parseColor("#FF0000"));
            ((LayerDrawable) ((ProgressBar) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_pb_main_progress))).getProgressDrawable())
                    .findDrawableByLayerId(android.R.id.background).setColorFilter(Color.argb(255,
                    (int) (Color.red(color) * factor), (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor)),
                    PorterDuff.Mode.SRC_ATOP);
            ((LayerDrawable) ((ProgressBar) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_pb_main_progress))).getProgressDrawable())
                    .findDrawableByLayerId(android.R.id.progress).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            ((FloatingActionButton) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_fab_show_main_menu))).setBackgroundTintList(ColorStateList.valueOf(color));
            (((ImageView) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_iv_icon_private_mode))))
                    .setColorFilter(Color.argb(127, Color.red(0xFFFFFFFF), Color.green(0xFFFFFFFF), Color.blue(0xFFFFFFFF)), PorterDuff.Mode.SRC_ATOP);
            ((Button) (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_b_show_tabs))).setTextColor(color);
            (((Screen_Browser) getContext()).findViewById(R.id.screen_browser_b_show_tabs)).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // Status and navigation bar colours can be set only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Screen_Browser) getContext()).getWindow().setStatusBarColor(color);
                ((Screen_Browser) getContext()).getWindow().setNavigationBarColor(color);
            }
        }
    }
}
