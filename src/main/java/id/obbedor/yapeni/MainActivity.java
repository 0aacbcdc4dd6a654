/*
 * Hosts a web portal in a full-screen WebView, with a native bottom tab bar and a menu panel that
 * slides up, and connects page JavaScript to the device's sharing, camera, file and print
 * features. onCreate builds the view tree: the progress bar and main WebView sit in akar, which is
 * stacked under the tirai overlay and the lembar panel, with the tab bar below them. It then
 * registers the JS interfaces and loads APP_URL. Links whose host isInternal accepts stay in the
 * WebView, other links go to external apps, and window.open pages become a popup WebView that
 * replaces w until it closes. Camera, file-chooser and permission flows store their callbacks in
 * fields, and onActivityResult and onRequestPermissionsResult use and clear them, so only one
 * request of each kind can be pending at a time.
 */
package id.obbedor.yapeni;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends Activity {

    /**
     * APP_HOST must be the host part of APP_URL, because isInternal compares page hosts against
     * it; if the two differ, tabs pointing at APP_URL would be sent to an external app.
     */
    private static final String APP_URL = "https://portal.sekolah.example/";
    private static final String APP_HOST = "portal.sekolah.example";

    /**
     * Pages here stay inside the app because isInternal also accepts this domain and its
     * subdomains.
     */
    private static final String APP_WEB_DINAS = "https://pekerjaan-umum.kabupaten.example/";

    /**
     * popup is non-null only while a window.open page is on screen; onKeyDown and tutupPopup rely
     * on that to decide what Back does.
     */
    private WebView w;
    private WebView popup;
    /**
     * lapis is a FrameLayout, so views added later draw on top: akar first, then tirai, then
     * lembar.
     */
    private FrameLayout lapis;
    private View tirai;
    private LinearLayout akar;

    private ProgressBar pb;
    /**
     * Pending file-chooser callback. Every path in onShowFileChooser's failure branch and in
     * onActivityResult hands it a value exactly once and then nulls it.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Set by bukaKamera for the capture in progress and cleared after its result or its failure;
     * onActivityResult treats a missing or nonexistent file as a cancelled capture.
     */
    private Uri kameraUri;
    private File kameraBerkas;
    /**
     * Request codes that route results in onActivityResult and onRequestPermissionsResult; they
     * must stay distinct. RC_IZIN_WEB is the code used when asking for the camera permission on
     * behalf of a page.
     */
    private static final int RC_FILE = 4117;
    private static final int RC_KAMERA = 4118;
    private static final int RC_KAMERA_JS = 4119;
    private static final int RC_IZIN_WEB = 4124;
    /**
     * Facing requested by the page for the capture in progress; reset once the result has been
     * handled.
     */
    private String jenisKameraJs = null;

    /**
     * Page media request that is waiting for the system's answer to the camera permission dialog.
     */
    private PermissionRequest izinWebCb;
    private static final int RC_LOKASI = 4123;
    /**
     * Geolocation prompt that is waiting for the location permission dialog, with the origin it
     * must be answered for.
     */
    private GeolocationPermissions.Callback lokasiCb;
    private String lokasiOrigin;

    /**
     * Last http(s) page that finished loading; the error page's retry button points here.
     */
    private String homeUrl = APP_URL;

    private static final int WARNA_PRIMER = 0xFF1E40AF;
    private static final int WARNA_ABU = 0xFF64748B;
    private LinearLayout bilah;
    /**
     * These arrays are index-aligned: entry i of TAB_IKON, TAB_LABEL, TAB_URL and tab all describe
     * the same tab. Index 4 has an empty URL because tabKlik treats it as the menu toggle and
     * never loads it.
     */
    private final String[] TAB_IKON = { "🏠", "📝", "🔑", "🏛", "☰" };
    private final String[] TAB_LABEL = { "Beranda", "Lapor", "Masuk", "Dinas", "Menu" };
    private final String[] TAB_URL = {
        APP_URL,
        APP_URL + "register",
        APP_URL + "login",
        APP_WEB_DINAS,
        ""
    };
    /**
     * Each row is {label, target URL}; buatLembar creates one tappable row per entry, in this
     * order.
     */
    private final String[][] MENU = {
        { "Layanan Publik", APP_WEB_DINAS + "produk-layanan/" },
        { "Profil Dinas", APP_WEB_DINAS + "profil-dinas/" },
        { "Berita Dinas", APP_WEB_DINAS + "category/berita/" },
        { "Visi & Misi", APP_WEB_DINAS + "visi-misi/" },
        { "Struktur Organisasi", APP_WEB_DINAS + "stuktur-organisasi/" },
        { "Pengaduan Infrastruktur", APP_WEB_DINAS + "pengaduan/" },
        { "Dokumen & Regulasi", APP_WEB_DINAS + "dokumen/" },
        { "Kontak", APP_WEB_DINAS + "kontak/" },
        { "Situs Utama Dinas", APP_WEB_DINAS }
    };
    /**
     * Length must be at least TAB_LABEL.length, because buatBilahBawah stores each created tab at
     * its index.
     */
    private TextView[] tab = new TextView[5];
    private LinearLayout lembar;
    /**
     * True while the menu panel is shown; onKeyDown and perbaruiTab check it before anything else.
     */
    private boolean lembarTerbuka = false;

    // Injected into every page: saves blob:/data: downloads through AndroidBerkas
    // and routes window.print() to AndroidCetak.
    private static final String JS_JEMBATAN =
        "(function(){"
        + "if(window.__rbaSiap)return;window.__rbaSiap=1;"
        + "function nm(u,n){if(n)return n;try{var p=String(u).split('?')[0].split('/').pop();if(p&&p.indexOf('blob:')!==0&&p.length<120)return p;}catch(e){}return 'unduhan-'+Date.now();}"
        + "function simpanUrl(u,n){try{fetch(u).then(function(r){return r.blob();}).then(function(b){var fr=new FileReader();fr.onload=function(){try{var d=String(fr.result);var m=(d.split(';')[0]||'').split(':')[1]||b.type||'';"
        + "window.AndroidBerkas.simpan(nm(u,n),m,d.substring(d.indexOf(',')+1));}catch(e){}};fr.readAsDataURL(b);}).catch(function(){});}catch(e){}}"
        + "if(window.AndroidBerkas){"
        + "try{var rev=URL.revokeObjectURL;URL.revokeObjectURL=function(u){try{setTimeout(function(){rev.call(URL,u);},60000);}catch(e){}};}catch(e){}"
        + "try{var klik=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){var h=this.getAttribute('href')||'';if(h.indexOf('blob:')===0||h.indexOf('data:')===0){simpanUrl(h,this.getAttribute('download'));return;}return klik.apply(this,arguments);};}catch(e){}"
        + "document.addEventListener('click',function(ev){try{var a=ev.target;while(a&&a.tagName!=='A'){a=a.parentNode;}if(!a)return;var h=a.getAttribute('href')||'';if(h.indexOf('blob:')===0||h.indexOf('data:')===0){ev.preventDefault();simpanUrl(h,a.getAttribute('download'));}}catch(e){}},true);"
        + "}"
        + "if(window.AndroidCetak){try{window.print=function(){try{window.AndroidCetak.cetak();}catch(e){}};}catch(e){}}"
        + "})();";

    /**
     * Exposed to page script as AppShare on both the main and popup WebViews.
     */
    private class Bridge {
        @JavascriptInterface
        public void share(String title, String text, String url) {
            try {
                Intent s = new Intent(Intent.ACTION_SEND);
                s.setType("text/plain");
                if (title != null && !title.isEmpty()) s.putExtra(Intent.EXTRA_SUBJECT, title);
                // The shared text is the text followed by the URL on its own line, e.g. text "Hai"
                // and url "u" give "Hai\nu". When both are empty, EXTRA_TEXT is left out.
                StringBuilder isi = new StringBuilder();
                if (text != null) isi.append(text);
                if (url != null && !url.isEmpty()) {
                    if (isi.length() > 0) isi.append("\n");
                    isi.append(url);
                }
                if (isi.length() > 0) s.putExtra(Intent.EXTRA_TEXT, isi.toString());
                // A chooser is always shown, even with a single target; any failure is swallowed
                // and the page gets no signal.
                startActivity(Intent.createChooser(s, "Bagikan via"));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Exposed as AndroidKamera. tersedia reports whether any activity handles image capture. ambil
     * moves to the UI thread before starting the capture activity, because interface calls do not
     * arrive on it, and the photo comes back to the page later through window.__fotoKamera.
     */
    private class Kamera {
        @JavascriptInterface
        public boolean tersedia() {
            boolean ada = false;
            try {
                ada = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .resolveActivity(getPackageManager()) != null;
            } catch (Exception ignored) { }
            return ada;
        }

        @JavascriptInterface
        public void ambil(final String jenis) {
            runOnUiThread(new Runnable() { public void run() { bukaKameraJs(jenis); } });
        }
    }

    /**
     * Receives calls from JS_JEMBATAN's simpanUrl: a file name, a MIME type and the base64 payload
     * without the data: prefix.
     */
    private class Berkas {
        @JavascriptInterface
        public void simpan(String nama, String mime, String base64) {
            simpanBerkas(nama, mime, base64);
        }
    }

    /**
     * Bound to the WebView it was registered on, so a print request from a popup prints the
     * popup's content, not w.
     */
    private class Cetak {
        private final WebView target;
        Cetak(WebView target) { this.target = target; }

        @JavascriptInterface
        public void cetak() { cetakWebView(target, "Dokumen"); }

        @JavascriptInterface
        public void cetakDengan(String judul) {
            // A null, empty or whitespace-only title falls back to "Dokumen".
            cetakWebView(target, (judul == null || judul.trim().isEmpty()) ? "Dokumen" : judul);
        }
    }

    private boolean isInternal(String url) {
        try {
            Uri u = Uri.parse(url);
            String h = u.getHost();
            if (h == null) return false;
            if (h.startsWith("www.")) h = h.substring(4);
            return h.equals(APP_HOST) || h.endsWith("." + APP_HOST)
                    || h.equals("kabupaten.example") || h.endsWith(".kabupaten.example");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it; if none exists, the exception is
     * swallowed and nothing happens.
     */
    private void openExternal(String url) {
        if (url == null) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) { }
    }

    /**
     * Shows an inline page in w. An empty or blank reason becomes the default connection hint, and
     * the retry link loads homeUrl. With a null base URL the data page's URL does not start with
     * http, so onPageFinished leaves homeUrl unchanged.
     */
    private void showError(String reason) {
        String msg = (reason == null || reason.trim().isEmpty())
                ? "Periksa koneksi internet Anda, lalu coba lagi." : reason;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;background:#f8fafc;font-family:Roboto,'Segoe UI',Arial,sans-serif;display:flex;align-items:center;justify-content:center;min-height:100vh;text-align:center}"
                + ".box{max-width:340px;padding:24px}.b{width:76px;height:76px;border-radius:16px;background:#d71920;color:#fff;font-size:44px;font-weight:bold;display:flex;align-items:center;justify-content:center;margin:0 auto 18px;font-family:Georgia,'Times New Roman',serif;box-shadow:0 4px 14px rgba(215,25,32,.35)}"
                + "h2{margin:0 0 8px;color:#0f172a;font-size:18px}"
                + "p{margin:0 0 22px;color:#64748b;font-size:14px;line-height:1.6}"
                + "a{display:block;background:#d71920;color:#fff;text-decoration:none;padding:13px;border-radius:10px;font-size:15px;font-weight:bold}</style></head>"
                + "<body><div class=\"box\"><div class=\"b\">B</div>"
                + "<h2>Gagal memuat halaman</h2><p>" + msg + "</p>"
                + "<a href=\"" + homeUrl + "\">Coba Lagi</a></div></body></html>";
        w.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Multiplier from dp to pixels used for every size below; for example, 4 * d at density
        // 2.75 rounds to 11 px.
        final float d = getResources().getDisplayMetrics().density;

        LinearLayout layarUtama = new LinearLayout(this);
        layarUtama.setOrientation(LinearLayout.VERTICAL);
        layarUtama.setBackgroundColor(0xFFFFFFFF);

        // Hidden until onProgressChanged reports a load under 100.
        pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        pb.setVisibility(View.GONE);

        w = new WebView(this);
        WebSettings s = w.getSettings();
        try {
            // The contains check keeps " YapeniApp/1.0" from being appended twice, so the server
            // can tell app traffic apart by its user agent.
            String ua = s.getUserAgentString();
            if (ua == null || !ua.contains("YapeniApp")) {
                s.setUserAgentString(((ua == null) ? "" : ua) + " YapeniApp/1.0");
            }
        } catch (Throwable ignored) { }
        s.setJavaScriptEnabled(true);
        s.setGeolocationEnabled(true);
        // An explicit geolocation database path is only set below API 24.
        if (Build.VERSION.SDK_INT < 24) {
            s.setGeolocationDatabasePath(getFilesDir().getPath());
        }
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Together with the next line, this makes window.open and target=_blank reach
        // onCreateWindow below instead of replacing the current page.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // The same four names are registered on popups in siapkanWebView. AndroidBerkas and
        // AndroidCetak are the names that JS_JEMBATAN looks for.
        w.addJavascriptInterface(new Bridge(), "AppShare");
        w.addJavascriptInterface(new Kamera(), "AndroidKamera");
        w.addJavascriptInterface(new Berkas(), "AndroidBerkas");
        w.addJavascriptInterface(new Cetak(w), "AndroidCetak");
        try {
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Third-party cookies are enabled per WebView, so only w gets this setting here.
            cm.setAcceptThirdPartyCookies(w, true);
        } catch (Throwable ignored) { }

        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))
                        && isInternal(url)) {
                    return false;
                }
                openExternal(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload delegates to the string version, so both entry points
                // share one rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                SplashLayar.halamanSelesai();
                if (pb != null) pb.setVisibility(View.GONE);
                if (url != null && url.startsWith("http")) {
                    homeUrl = url;
                }
                pasangJs(view);
                perbaruiTab(url);
            }

            @Override
            public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
                // Below API 23 only this older overload is called. It reacts only when the failing
                // URL is the page itself, or when there is no page yet, so failing images or
                // scripts do not replace the page.
                if (Build.VERSION.SDK_INT < 23) {
                    String current = view.getUrl();
                    if (current == null || (failingUrl != null && failingUrl.equals(current))) {
                        showError(desc);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main frame replaces the page; errors on subresources are
                // ignored.
                if (request != null && request.isForMainFrame()) {
                    String desc = "";
                    if (error != null && error.getDescription() != null) {
                        desc = error.getDescription().toString();
                    }
                    showError(desc);
                }
            }
        });

        w.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                // If the app already holds location permission, the origin is allowed at once and
                // the answer is not retained. Otherwise the callback is stored and the system
                // dialog is shown, and onRequestPermissionsResult answers it under RC_LOKASI. A
                // second prompt before that answer overwrites the stored callback.
                if (izinLokasiAda()) {
                    callback.invoke(origin, true, false);
                    return;
                }
                lokasiCb = callback;
                lokasiOrigin = origin;
                mintaIzinLokasi();
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                tanganiIzinWeb(request);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                try {
                    // The new WebView is handed back through WebViewTransport but is not placed in
                    // the layout until its first http navigation or finished page calls
                    // tampilkanPopup.
                    final WebView baru = new WebView(MainActivity.this);
                    siapkanWebView(baru);
                    baru.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onPermissionRequest(final PermissionRequest request) {
                            tanganiIzinWeb(request);
                        }
                        @Override
                        public void onCloseWindow(WebView window) { tutupPopup(); }
                    });
                    baru.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView v, String url) {
                            // From a popup, http links to other hosts open externally. Internal
                            // ones make sure the popup is visible and then load in the popup,
                            // since the method returns false.
                            if (url != null && url.startsWith("http") && !isInternal(url)) {
                                openExternal(url);
                                return true;
                            }
                            if (url != null && url.startsWith("http")) {
                                tampilkanPopup(v, url);
                            }
                            return false;
                        }
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest rq) {
                            return shouldOverrideUrlLoading(v, rq.getUrl().toString());
                        }
                        @Override
                        public void onPageFinished(WebView v, String url) {
                            pasangJs(v);
                            if (url != null && url.startsWith("http")) {
                                tampilkanPopup(v, url);
                            }
                        }
                    });
                    // The transport must be sent to its target before returning true, or the
                    // opener receives no window. Any exception returns false, which refuses the
                    // new window.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(baru);
                    resultMsg.sendToTarget();
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Closing is ignored unless the window is the popup currently shown.
                if (window != null && window == popup) tutupPopup();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (pb == null) return;
                // A value of 100 means loading is done; any lower value shows the bar with that
                // progress.
                if (newProgress >= 100) {
                    pb.setVisibility(View.GONE);
                } else {
                    pb.setProgress(newProgress);
                    pb.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The callback is stored before either path. When capture is requested for an
                // image type, the camera is tried first; if it cannot start, the code falls
                // through to the system chooser. If building or starting the chooser throws, which
                // includes a null params object, the page gets null so it can ask again.
                fileCb = filePathCallback;
                if (fileChooserParams != null && fileChooserParams.isCaptureEnabled()
                        && mintaGambar(fileChooserParams)) {
                    if (bukaKamera(RC_KAMERA, null)) return true;
                }
                try {
                    Intent intent = fileChooserParams.createIntent();
                    startActivityForResult(intent, RC_FILE);
                    return true;
                } catch (Exception e) {
                    if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
                    return false;
                }
            }
        });

        // Downloads of ordinary URLs are handed to an external app. blob: and data: links are
        // caught earlier by JS_JEMBATAN and saved through AndroidBerkas.
        w.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition,
                                        String mimetype, long contentLength) {
                openExternal(url);
            }
        });

        layarUtama.addView(pb, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(4 * d)));
        // Height 0 with weight 1 gives the WebView all the height left after the 4 dp progress
        // bar.
        layarUtama.addView(w, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // akar also receives popup WebViews from tampilkanPopup and the system-bar padding from
        // beriJarakSistem.
        akar = layarUtama;
        lapis = new FrameLayout(this);
        lapis.addView(akar);
        // tirai covers the content while the panel is open; a tap on it closes the panel.
        tirai = new View(this);
        tirai.setBackgroundColor(0x80000000);
        tirai.setVisibility(View.GONE);
        tirai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { bukaLembar(false); }
        });
        lapis.addView(tirai);
        lembar = buatLembar(d);
        // Bottom gravity pins the panel to the bottom of lapis, which sits directly above the tab
        // bar.
        lapis.addView(lembar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bilah = buatBilahBawah(d);
        LinearLayout layar = new LinearLayout(this);
        layar.setOrientation(LinearLayout.VERTICAL);
        // lapis takes the remaining height with weight 1, so the tab bar added next stays visible
        // at the bottom.
        layar.addView(lapis, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layar.addView(bilah);
        setContentView(layar);

        SplashLayar.pasang(this, 1200);

        try { getWindow().setStatusBarColor(0xFFFFFFFF); } catch (Throwable ignored) { }
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Throwable ignored) { }

        beriJarakSistem();

        // Asks for location at startup. If the user grants it while no page prompt is pending,
        // onRequestPermissionsResult reloads the page once it has fully loaded.
        mintaIzinLokasi();
        w.loadUrl(APP_URL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in priority order: close the panel, then close the popup, then go back
        // in w's history, and only then fall back to the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && lembarTerbuka) {
            bukaLembar(false);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && popup != null) {
            tutupPopup();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && w != null && w.canGoBack()) {
            w.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The photo counts only when the result is OK and the file exists. kirimFotoJs reads
        // kameraBerkas, so it must run before the fields are cleared.
        if (requestCode == RC_KAMERA_JS) {
            Uri hasil = (resultCode == RESULT_OK && kameraUri != null
                    && kameraBerkas != null && kameraBerkas.exists()) ? kameraUri : null;
            kirimFotoJs(hasil);
            kameraUri = null;
            kameraBerkas = null;
            jenisKameraJs = null;
            return;
        }
        // The chooser gets a one-element array on success, or null for a cancelled or failed
        // capture.
        if (requestCode == RC_KAMERA) {
            if (fileCb != null) {
                Uri hasil = (resultCode == RESULT_OK && kameraUri != null
                        && kameraBerkas != null && kameraBerkas.exists()) ? kameraUri : null;
                fileCb.onReceiveValue(hasil == null ? null : new Uri[]{ hasil });
                fileCb = null;
            }
            kameraUri = null;
            kameraBerkas = null;
            return;
        }
        // Chooser results are parsed only for OK with data; otherwise null is passed, which ends
        // the page's file request. Other request codes go to super.
        if (requestCode == RC_FILE) {
            if (fileCb != null) {
                Uri[] results = null;
                if (resultCode == RESULT_OK && intent != null) {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                }
                fileCb.onReceiveValue(results);
                fileCb = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private boolean mintaGambar(WebChromeClient.FileChooserParams params) {
        try {
            String[] tipes = params.getAcceptTypes();
            if (tipes == null || tipes.length == 0) return true;
            for (String tipe : tipes) {
                if (tipe == null || tipe.length() == 0 || tipe.equals("*/*")) return true;
                if (tipe.startsWith("image/")) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prepares a new target file and a content Uri for it, then starts the capture activity for
     * requestCode. It returns false, with the fields cleared, when no activity can handle the
     * intent or any step throws.
     */
    private boolean bukaKamera(int requestCode, String jenisJs) {
        try {
            // Uses app-specific external storage, or internal files when that is unavailable; old
            // photos are pruned before the new name is created.
            File folder = getExternalFilesDir("kamera");
            if (folder == null) folder = new File(getFilesDir(), "kamera");
            if (!folder.exists()) folder.mkdirs();
            bersihkanKamera(folder);
            kameraBerkas = new File(folder, "foto_" + System.currentTimeMillis() + ".jpg");
            // The Uri is built from the package name plus ".foto" and the file name.
            // onActivityResult checks kameraBerkas on disk, so the Uri has to resolve to that same
            // file.
            kameraUri = Uri.parse("content://" + getPackageName() + ".foto/" + kameraBerkas.getName());
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, kameraUri);
            // Read/write grant flags plus ClipData let the receiving camera app write through the
            // Uri.
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            capture.setClipData(ClipData.newRawUri("foto", kameraUri));
            // Only jenisJs "user" adds the three front-facing extras; any other value leaves the
            // camera app's default.
            if (jenisJs != null && jenisJs.equals("user")) {
                capture.putExtra("android.intent.extras.CAMERA_FACING", 1);
                capture.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                capture.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 1);
            }
            String paket = paketKamera(capture);
            if (paket != null) capture.setPackage(paket);
            // This check runs after the package is pinned, so it tests the chosen package, or any
            // handler when none was pinned.
            if (capture.resolveActivity(getPackageManager()) == null) {
                kameraUri = null;
                kameraBerkas = null;
                return false;
            }
            startActivityForResult(capture, requestCode);
            return true;
        } catch (Exception e) {
            kameraUri = null;
            kameraBerkas = null;
            return false;
        }
    }

    // Prefers a camera app; otherwise the first handler that is not a gallery or file app.
    private String paketKamera(Intent captureIntent) {
        // Packages are matched in lowercase, in the order returned. For example, with [a.gallery,
        // b.snap, c.camera] the result is c.camera; without c.camera it would be b.snap, the first
        // one not excluded. It returns null when nothing qualifies, and then no package is pinned.
        try {
            java.util.List<android.content.pm.ResolveInfo> daftar = getPackageManager()
                    .queryIntentActivities(captureIntent, 0);
            if (daftar == null || daftar.isEmpty()) return null;
            String fallback = null;
            for (android.content.pm.ResolveInfo item : daftar) {
                if (item == null || item.activityInfo == null) continue;
                String paket = item.activityInfo.packageName;
                if (paket == null) continue;
                String lower = paket.toLowerCase();
                if (lower.contains("camera")) return paket;
                if (fallback == null && !lower.contains("gallery") && !lower.contains("galeri")
                        && !lower.contains("documents") && !lower.contains("filemanager")
                        && !lower.contains("photos") && !lower.contains("files")) {
                    fallback = paket;
                }
            }
            return fallback;
        } catch (Exception e) {
            return null;
        }
    }

    private void bukaKameraJs(String jenis) {
        // A missing facing value defaults to "user", which asks for the front camera.
        if (jenis == null || jenis.length() == 0) jenis = "user";
        jenisKameraJs = jenis;
        // If the capture cannot start, the page is answered at once with an empty string.
        if (!bukaKamera(RC_KAMERA_JS, jenis)) {
            kirimFotoJs(null);
        }
    }

    private void kirimFotoJs(Uri uri) {
        // The page receives base64 JPEG text, or "" for a cancel or failure. NO_WRAP base64
        // contains no quotes or line breaks, so it fits inside the single-quoted JS literal. The
        // call goes only to w, not to a popup.
        String data = "";
        try {
            if (uri != null && kameraBerkas != null && kameraBerkas.exists()) {
                data = bacaBase64(kameraBerkas);
            }
        } catch (Exception ignored) { }
        final String js = "window.__fotoKamera&&window.__fotoKamera('" + data + "');";
        try {
            if (w != null) w.post(new Runnable() {
                @Override public void run() {
                    try {
                        w.evaluateJavascript(js, null);
                    } catch (Exception ignored) { }
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Decodes the photo scaled down, rotates it upright and re-encodes it. A failed decode or any
     * error falls back to the raw file bytes.
     */
    private String bacaBase64(File berkas) {
        try {
            android.graphics.BitmapFactory.Options cekUkuran = new android.graphics.BitmapFactory.Options();
            cekUkuran.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(berkas.getAbsolutePath(), cekUkuran);
            int batas = 1600;
            int contoh = 1;
            // inSampleSize doubles until both sides are at most 1600. For 4000x3000: 1 gives 4000,
            // 2 gives 2000, and 4 gives 1000x750, so 4 is used. Unreadable bounds (0 or negative)
            // skip the loop and leave 1.
            while (cekUkuran.outWidth > 0 && cekUkuran.outHeight > 0
                    && (cekUkuran.outWidth / contoh > batas || cekUkuran.outHeight / contoh > batas)) {
                contoh *= 2;
            }
            android.graphics.BitmapFactory.Options opsi = new android.graphics.BitmapFactory.Options();
            opsi.inSampleSize = contoh;
            android.graphics.Bitmap gambar =
                    android.graphics.BitmapFactory.decodeFile(berkas.getAbsolutePath(), opsi);
            if (gambar == null) return bacaBerkasBase64(berkas);
            int putar = orientasiExif(berkas);
            if (putar != 0) {
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.postRotate(putar);
                android.graphics.Bitmap terputar = android.graphics.Bitmap.createBitmap(
                        gambar, 0, 0, gambar.getWidth(), gambar.getHeight(), m, true);
                // createBitmap may return the same object, so the source is recycled only when a
                // new bitmap was made.
                if (terputar != gambar) gambar.recycle();
                gambar = terputar;
            }
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // The JPEG is written at quality 85 after scaling and rotation, so the result carries
            // no EXIF rotation.
            gambar.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, bos);
            gambar.recycle();
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable e) {
            return bacaBerkasBase64(berkas);
        }
    }

    /**
     * Reads the whole file into memory; an empty file or one over 12 MiB gives "". A short read
     * keeps only the bytes actually read.
     */
    private String bacaBerkasBase64(File berkas) {
        try {
            long pjg = berkas.length();
            if (pjg <= 0 || pjg > 12 * 1024 * 1024) return "";
            byte[] buf = new byte[(int) pjg];
            java.io.FileInputStream in = new java.io.FileInputStream(berkas);
            int dibaca = 0;
            while (dibaca < buf.length) {
                int n = in.read(buf, dibaca, buf.length - dibaca);
                if (n <= 0) break;
                dibaca += n;
            }
            in.close();
            if (dibaca <= 0) return "";
            if (dibaca < buf.length) buf = java.util.Arrays.copyOf(buf, dibaca);
            return Base64.encodeToString(buf, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    // Reads the EXIF orientation tag from the JPEG APP1 segment; returns the rotation in degrees.
    private int orientasiExif(File berkas) {
        java.io.FileInputStream in = null;
        try {
            in = new java.io.FileInputStream(berkas);
            // The file must start with the JPEG start-of-image marker FF D8, otherwise the result
            // is 0. After that the code walks marker segments until start-of-scan (DA) or
            // end-of-image (D9).
            if (in.read() != 0xFF || in.read() != 0xD8) return 0;
            while (true) {
                int tanda = in.read();
                int jenis = in.read();
                if (tanda != 0xFF || jenis < 0) break;
                // Extra FF bytes are fill before a marker; the code then reads the next pair.
                if (jenis == 0xFF) continue;
                if (jenis == 0xDA || jenis == 0xD9) break;
                // Segment length is big-endian and includes its own two bytes. For example, 00 10
                // means 16, leaving 14 bytes of payload.
                int panjang = (in.read() << 8) | in.read();
                if (panjang < 2) break;
                if (jenis == 0xE1) {
                    int sisa = panjang - 2;
                    byte[] exif = new byte[sisa];
                    int got = 0;
                    while (got < sisa) {
                        int n = in.read(exif, got, sisa - got);
                        if (n <= 0) break;
                        got += n;
                    }
                    if (got < sisa) return 0;
                    // An APP1 payload begins with "Exif" and two zero bytes, and the TIFF header
                    // follows at offset 6. "MM" there means big-endian, anything else is read as
                    // little-endian. IFD0's offset is stored 4 bytes into the TIFF header and is
                    // relative to it, hence 6 + value.
                    if (exif[0] != 'E' || exif[1] != 'x' || exif[2] != 'i' || exif[3] != 'f') return 0;
                    boolean bigEndian = (exif[6] == 'M');
                    int tiff = 6;
                    int ifd = tiff + angka4(exif, 10, bigEndian);
                    if (ifd < 0 || ifd + 2 > sisa) return 0;
                    int jumlah = angka2(exif, ifd, bigEndian);
                    for (int i = 0; i < jumlah; i++) {
                        // IFD entries are 12 bytes each: tag, type, count, value. Tag 0x0112 is
                        // Orientation, and its short value maps 3 to 180, 6 to 90 and 8 to 270;
                        // mirrored or other values give 0.
                        int entri = ifd + 2 + i * 12;
                        if (entri + 12 > sisa) return 0;
                        if (angka2(exif, entri, bigEndian) == 0x0112) {
                            int nilai = angka2(exif, entri + 8, bigEndian);
                            if (nilai == 3) return 180;
                            if (nilai == 6) return 90;
                            if (nilai == 8) return 270;
                            return 0;
                        }
                    }
                    return 0;
                }
                // Segments other than APP1 are skipped by their payload length; if skip makes no
                // progress, the loop reads the following bytes as the next marker.
                long sisa = panjang - 2;
                while (sisa > 0) {
                    long ln = in.skip(sisa);
                    if (ln <= 0) break;
                    sisa -= ln;
                }
            }
            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Reads an unsigned 16-bit value; an offset past the end gives 0. Bytes 01 12 give 0x0112
     * big-endian and 0x1201 little-endian.
     */
    private int angka2(byte[] d, int off, boolean be) {
        if (off + 2 > d.length) return 0;
        return be ? ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF)
                  : ((d[off + 1] & 0xFF) << 8) | (d[off] & 0xFF);
    }

    /**
     * Reads a 32-bit value that can come out negative when the top bit is set; orientasiExif's ifd
     * < 0 check rejects such offsets.
     */
    private int angka4(byte[] d, int off, boolean be) {
        if (off + 4 > d.length) return 0;
        return be ? ((d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16)
                    | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF)
                  : ((d[off + 3] & 0xFF) << 24) | ((d[off + 2] & 0xFF) << 16)
                    | ((d[off + 1] & 0xFF) << 8) | (d[off] & 0xFF);
    }

    /**
     * Keeps the 12 most recently modified files and deletes the rest, oldest first; with 15 files
     * the 3 oldest go. It runs before the new photo is created, so at most 13 remain after a
     * capture.
     */
    private void bersihkanKamera(File folder) {
        try {
            File[] semua = folder.listFiles();
            if (semua == null || semua.length <= 12) return;
            java.util.Arrays.sort(semua, new java.util.Comparator<File>() {
                public int compare(File a, File b) {
                    long ma = a.lastModified(), mb = b.lastModified();
                    return (ma < mb) ? -1 : ((ma == mb) ? 0 : 1);
                }
            });
            int buang = semua.length - 12;
            for (int i = 0; i < buang; i++) {
                semua[i].delete();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Below API 23 permissions are granted at install, so the check is skipped; either fine or
     * coarse location counts.
     */
    private boolean izinLokasiAda() {
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    private void mintaIzinLokasi() {
        if (izinLokasiAda()) return;
        try {
            requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            }, RC_LOKASI);
        } catch (Exception ignored) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single grant counts as success. The parked page request then gets video capture,
        // otherwise it is denied, and the field is cleared either way.
        if (requestCode == RC_IZIN_WEB) {
            boolean ok = false;
            if (grantResults != null) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { ok = true; break; }
                }
            }
            if (izinWebCb != null) {
                if (ok) {
                    beriKamera(izinWebCb);
                } else {
                    try { izinWebCb.deny(); } catch (Exception ignored) { }
                }
                izinWebCb = null;
            }
            return;
        }
        // A parked geolocation prompt gets the answer, not retained. With no prompt pending, a
        // fully loaded page is reloaded so it can ask for location again with the new permission.
        if (requestCode == RC_LOKASI) {
            boolean ok = false;
            if (grantResults != null) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { ok = true; break; }
                }
            }
            if (lokasiCb != null) {
                String origin = (lokasiOrigin == null) ? "" : lokasiOrigin;
                lokasiCb.invoke(origin, ok, false);
                lokasiCb = null;
                lokasiOrigin = null;
            } else if (ok && w != null && w.getProgress() >= 100) {
                w.reload();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean izinKameraAda() {
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            return checkSelfPermission(android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shares RC_IZIN_WEB with page media requests, so the result always routes to izinWebCb.
     */
    private void mintaIzinKamera() {
        if (izinKameraAda()) return;
        try {
            requestPermissions(new String[]{ android.Manifest.permission.CAMERA }, RC_IZIN_WEB);
        } catch (Exception ignored) { }
    }

    /**
     * Grants only video capture, even if the request also asked for other resources; if granting
     * throws, the request is denied instead.
     */
    private void beriKamera(PermissionRequest request) {
        try {
            request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        } catch (Exception e) {
            try { request.deny(); } catch (Exception ignored) { }
        }
    }

    /**
     * Requests that do not include video capture, such as microphone only, are denied outright.
     * Camera requests are granted at once when the permission is held; otherwise the request is
     * parked and the system dialog is shown, and a later request overwrites the parked one.
     */
    private void tanganiIzinWeb(PermissionRequest request) {
        if (request == null) return;
        boolean butuhKamera = false;
        try {
            String[] sumber = request.getResources();
            if (sumber != null) {
                for (int i = 0; i < sumber.length; i++) {
                    String r = sumber[i];
                    if (r != null && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                        butuhKamera = true;
                    }
                }
            }
        } catch (Exception ignored) { }
        if (!butuhKamera) {
            try { request.deny(); } catch (Exception ignored) { }
            return;
        }
        if (izinKameraAda()) {
            beriKamera(request);
            return;
        }
        izinWebCb = request;
        mintaIzinKamera();
    }

    /**
     * May be called repeatedly for the same popup; the parent check adds it to akar only once. The
     * popup then takes w's space while w is hidden.
     */
    private void tampilkanPopup(WebView popupView, String url) {
        try {
            if (akar == null || popupView == null) return;
            if (popupView.getParent() == null) {
                akar.addView(popupView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            popup = popupView;
            if (w != null) w.setVisibility(View.GONE);
            popupView.setVisibility(View.VISIBLE);
        } catch (Exception ignored) { }
    }

    /**
     * Detaches and destroys the popup and shows w again. popup is set to null even if removal
     * throws, so Back no longer routes here.
     */
    private void tutupPopup() {
        try {
            if (popup != null && popup.getParent() != null) {
                ((ViewGroup) popup.getParent()).removeView(popup);
            }
            if (popup != null) popup.destroy();
        } catch (Exception ignored) { }
        popup = null;
        try {
            if (w != null) w.setVisibility(View.VISIBLE);
        } catch (Exception ignored) { }
    }

    /**
     * Runs on the UI thread because interface calls do not arrive there. It prints target on A4 at
     * 300 dpi with no minimum margins, and any failure, including a missing print service, shows a
     * toast.
     */
    private void cetakWebView(final WebView target, final String judul) {
        if (target == null) return;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    PrintManager pm =
                            (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    if (pm == null) return;
                    PrintDocumentAdapter adapter =
                            target.createPrintDocumentAdapter(getPackageName() + "-dokumen");
                    android.print.PrintAttributes.Builder attr = new android.print.PrintAttributes.Builder()
                            .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                            .setResolution(new android.print.PrintAttributes.Resolution(
                                    "rba", "rba", 300, 300))
                            .setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS);
                    pm.print((judul == null ? "Dokumen" : judul), adapter, attr.build());
                } catch (Throwable e) {
                    kabari("Cetak tidak tersedia di perangkat ini.");
                }
            }
        });
    }

    /**
     * Decoding and writing run on a new thread. The name is trimmed and each of \ / : * ? " < > |
     * becomes _, so "laporan 1/2.pdf" becomes "laporan 1_2.pdf". From API 29 the file goes through
     * MediaStore into Downloads; earlier versions write to the app's own Downloads directory, or
     * internal files. On a write error the partial entry or file is deleted before the failure
     * toast.
     */
    private void simpanBerkas(final String nama, final String mime, final String base64) {
        if (base64 == null || base64.length() == 0) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String n = (nama == null || nama.trim().isEmpty())
                            ? ("berkas-" + System.currentTimeMillis()) : nama.trim();
                    n = n.replaceAll("[\\\\/:*?\"<>|]", "_");
                    byte[] data = Base64.decode(base64, Base64.DEFAULT);
                    String tipe = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
                    if (Build.VERSION.SDK_INT >= 29) {
                        android.content.ContentValues cv = new android.content.ContentValues();
                        cv.put(MediaStore.Downloads.DISPLAY_NAME, n);
                        cv.put(MediaStore.Downloads.MIME_TYPE, tipe);
                        cv.put(MediaStore.Downloads.RELATIVE_PATH,
                                Environment.DIRECTORY_DOWNLOADS);
                        Uri uri = getContentResolver().insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                        if (uri == null) { kabari("Gagal menyimpan berkas."); return; }
                        java.io.OutputStream os = getContentResolver().openOutputStream(uri);
                        try {
                            os.write(data); os.flush(); os.close();
                        } catch (Exception e) {
                            try { os.close(); } catch (Exception ignored) { }
                            getContentResolver().delete(uri, null, null);
                            throw e;
                        }
                    } else {
                        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (dir == null) dir = getFilesDir();
                        File f = new File(dir, n);
                        java.io.FileOutputStream os = new java.io.FileOutputStream(f);
                        try {
                            os.write(data); os.flush(); os.close();
                        } catch (Exception e) {
                            try { os.close(); } catch (Exception ignored) { }
                            f.delete();
                            throw e;
                        }
                    }
                    kabari("Berkas tersimpan di folder Unduhan: " + n);
                } catch (Exception e) {
                    kabari("Gagal menyimpan berkas.");
                }
            }
        }).start();
    }

    /**
     * Can be called from any thread; the toast is always posted to the UI thread.
     */
    private void kabari(final String pesan) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try { Toast.makeText(MainActivity.this, pesan, Toast.LENGTH_LONG).show(); }
                catch (Exception ignored) { }
            }
        });
    }

    /**
     * Posting runs the script on the view's own thread after the current callback; the script's
     * guard makes repeated runs harmless.
     */
    private void pasangJs(final WebView view) {
        if (view == null) return;
        try {
            view.post(new Runnable() {
                @Override public void run() {
                    try {
                        view.evaluateJavascript(JS_JEMBATAN, null);
                    } catch (Exception ignored) { }
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Popups get only these settings: no user agent change, cookies, zoom or cache mode are set
     * here. The interfaces use the same names as on w, but Cetak is bound to the popup.
     */
    private void siapkanWebView(WebView v) {
        try {
            WebSettings s = v.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setGeolocationEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setSupportMultipleWindows(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            v.addJavascriptInterface(new Bridge(), "AppShare");
            v.addJavascriptInterface(new Kamera(), "AndroidKamera");
            v.addJavascriptInterface(new Berkas(), "AndroidBerkas");
            v.addJavascriptInterface(new Cetak(v), "AndroidCetak");
        } catch (Exception ignored) { }
    }

    /**
     * Each tab has width 0 and weight 1, so the five tabs share the width equally; idx captures
     * the loop index for the click handler.
     */
    private LinearLayout buatBilahBawah(float d) {
        LinearLayout batang = new LinearLayout(this);
        batang.setOrientation(LinearLayout.HORIZONTAL);
        batang.setBackgroundColor(0xFFFFFFFF);
        try {
            batang.setElevation(9 * d);
        } catch (Throwable ignored) { }

        for (int i = 0; i < TAB_LABEL.length; i++) {
            TextView t = new TextView(this);
            t.setText(TAB_IKON[i] + "\n" + TAB_LABEL[i]);
            t.setGravity(Gravity.CENTER);
            t.setTextSize(10.5f);
            t.setLineSpacing(0, 1.05f);
            t.setTextColor(WARNA_ABU);
            final int idx = i;
            t.setPadding(0, Math.round(8 * d), 0, Math.round(8 * d));
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { tabKlik(idx); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            batang.addView(t, lp);
            tab[i] = t;
        }
        return batang;
    }

    /**
     * Index 4 toggles the panel; every other tab closes the panel first and then loads its URL in
     * w.
     */
    private void tabKlik(int idx) {
        if (idx == 4) {
            bukaLembar(!lembarTerbuka);
            return;
        }
        bukaLembar(false);
        if (w != null) w.loadUrl(TAB_URL[idx]);
    }

    /**
     * With the panel open, tab 4 is highlighted. Otherwise the first matching substring wins:
     * "/register" gives 1, "/login" gives 2, "pekerjaan-umum." gives 3, and anything else gives 0.
     * So a login page on the dinas site highlights tab 2. A null URL is replaced by w's current
     * URL.
     */
    private void perbaruiTab(String url) {
        if (url == null) {
            try { url = w.getUrl(); } catch (Throwable e) { url = null; }
        }
        int aktif = 0;
        if (lembarTerbuka) {
            aktif = 4;
        } else if (url != null) {
            String u = url.toLowerCase();
            if (u.indexOf("/register") >= 0) aktif = 1;
            else if (u.indexOf("/login") >= 0) aktif = 2;
            else if (u.indexOf("pekerjaan-umum.") >= 0) aktif = 3;
            else aktif = 0;
        }
        for (int i = 0; i < tab.length; i++) {
            if (tab[i] == null) continue;
            tab[i].setTextColor((i == aktif) ? WARNA_PRIMER : WARNA_ABU);
        }
    }

    /**
     * The flag is set before perbaruiTab runs, so the highlight reflects the new state.
     */
    private void bukaLembar(boolean buka) {
        lembarTerbuka = buka;
        if (lembar != null) lembar.setVisibility(buka ? View.VISIBLE : View.GONE);
        if (tirai != null) tirai.setVisibility(buka ? View.VISIBLE : View.GONE);
        perbaruiTab(null);
    }

    /**
     * Builds the bottom panel, hidden at first: a grab bar, a heading, and a scroll list of MENU
     * rows. Each tap closes the panel and loads the row's URL in w.
     */
    private LinearLayout buatLembar(float d) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        float r = 18 * d;
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        bg.setCornerRadii(new float[]{ r, r, r, r, 0, 0, 0, 0 });
        l.setBackground(bg);
        l.setVisibility(View.GONE);
        l.setPadding(0, Math.round(6 * d), 0, Math.round(8 * d));

        View pegangan = new View(this);
        GradientDrawable peg = new GradientDrawable();
        peg.setColor(0xFFCBD5E1);
        peg.setCornerRadius(2.5f * d);
        pegangan.setBackground(peg);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                Math.round(44 * d), Math.round(4.5f * d));
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        plp.topMargin = Math.round(6 * d);
        plp.bottomMargin = Math.round(12 * d);
        l.addView(pegangan, plp);

        TextView judul = new TextView(this);
        judul.setText("LAYANAN & INFORMASI");
        judul.setTextSize(11.5f);
        judul.setTextColor(WARNA_ABU);
        judul.setPadding(Math.round(22 * d), 0, Math.round(22 * d), Math.round(6 * d));
        l.addView(judul);

        LinearLayout daftar = new LinearLayout(this);
        daftar.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < MENU.length; i++) {
            final String tujuan = MENU[i][1];
            TextView item = new TextView(this);
            item.setText(MENU[i][0]);
            item.setTextSize(15);
            item.setTextColor(0xFF0F172A);
            item.setPadding(Math.round(22 * d), Math.round(13 * d),
                    Math.round(22 * d), Math.round(13 * d));
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bukaLembar(false);
                    if (w != null) w.loadUrl(tujuan);
                }
            });
            daftar.addView(item);
        }
        ScrollView sg = new ScrollView(this);
        sg.addView(daftar);
        // The list has a fixed height of 52% of the screen height; for example, 2400 px gives
        // 1248.
        int tinggiMaks = Math.round(getResources().getDisplayMetrics().heightPixels * 0.52f);
        l.addView(sg, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, tinggiMaks));
        return l;
    }

    /**
     * Looks up a platform dimension resource by name and returns it in pixels, or 0 when it is
     * missing or the lookup throws.
     */
    private int tinggiDimen(String nama) {
        try {
            int id = getResources().getIdentifier(nama, "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) { }
        return 0;
    }

    /**
     * Pads akar by the status bar on top and the navigation bar at the bottom. On API 30+ the
     * typed insets are used, but the bottom value is replaced only when the navigation inset is
     * above 0. Any inset larger than a quarter of the screen height is dropped to 0; for example,
     * on a 2000 px screen the limit is 500, so an inset of 800 is ignored.
     */
    private void beriJarakSistem() {
        try {
            akar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets wi) {
                    int atas = wi.getSystemWindowInsetTop();
                    int bawah = wi.getSystemWindowInsetBottom();
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            atas = wi.getInsets(WindowInsets.Type.statusBars()).top;
                            int nb = wi.getInsets(WindowInsets.Type.navigationBars()).bottom;
                            if (nb > 0) bawah = nb;
                        } catch (Throwable ignored) { }
                    }
                    if (atas < 0) atas = 0;
                    if (bawah < 0) bawah = 0;
                    int batas = getResources().getDisplayMetrics().heightPixels / 4;
                    if (atas > batas) atas = 0;
                    if (bawah > batas) bawah = 0;
                    v.setPadding(0, atas, 0, bawah);
                    return wi;
                }
            });
            akar.requestApplyInsets();
        } catch (Throwable ignored) { }
    }

    @Override
    protected void onPause() {
        // Flushes cookies to storage whenever the activity pauses, so the session survives if the
        // process is killed afterwards.
        try { android.webkit.CookieManager.getInstance().flush(); } catch (Throwable ignored) { }
        super.onPause();
    }
}
