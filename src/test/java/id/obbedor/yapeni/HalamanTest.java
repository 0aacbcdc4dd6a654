/*
 * Checks how the page window behaves: which links stay in the WebView and which go to another app,
 * downloads, the offline error page, the progress bar, window.open popups, padding from window
 * insets, and cookie flushing on pause. Tests call the registered client callbacks directly and
 * read the outcome from started intents, the last loaded HTML or view states. BayanganKuki makes
 * CookieManager.getInstance return one shared store that counts flush calls.
 */
package id.obbedor.yapeni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = HalamanTest.BayanganKuki.class)
public class HalamanTest extends UjiAplikasi {

    /** The host's cookie store, which Robolectric lacks: it counts the flushes it is asked for. */
    @Implements(CookieManager.class)
    public static class BayanganKuki {
        /**
         * Static and never reset, so it is shared across the run. Tests read it before and after,
         * as pauseFlushesCookies does.
         */
        static int flush;
        private static final CookieManager KUKI = new RoboCookieManager() {
            @Override public void flush() { flush++; }
        };

        @Implementation
        protected static CookieManager getInstance() { return KUKI; }
    }

    private Intent keluar() {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * A GET request with a gesture that is not a redirect. utama chooses main frame or
     * sub-resource, which decides whether an error takes over the page.
     */
    private static WebResourceRequest permintaan(final String url, final boolean utama) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return utama; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Reports a host-lookup failure for a portal page, carrying the given description text.
     */
    private void galat(boolean utama, final String teks) {
        sw.getWebViewClient().onReceivedError(w, permintaan("https://portal.sekolah.example/nilai", utama),
                new WebResourceError() {
                    public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    public CharSequence getDescription() { return teks; }
                });
    }

    @Test
    public void portalAndOfficeHostsStayAndOtherLinksGoToAnotherApp() {
        WebViewClient c = sw.getWebViewClient();
        // These stay inside: the portal host, its www and guru subdomains, kabupaten.example, and
        // a deeper subdomain of it. false means the WebView loads them itself, and keluar() then
        // finds no started activity.
        for (String url : new String[]{ "https://portal.sekolah.example/login",
                "https://www.portal.sekolah.example/", "http://guru.portal.sekolah.example/",
                "https://kabupaten.example/", "https://www.pekerjaan-umum.kabupaten.example/kontak/" }) {
            assertFalse(url, c.shouldOverrideUrlLoading(w, permintaan(url, true)));
        }
        assertNull(keluar());
        // These go out: a host that only names the portal in its query, a host that merely begins
        // with the portal name, and tel: and mailto: links. Each is claimed and sent as
        // ACTION_VIEW with its URL unchanged. So matching is on the host itself, not a substring
        // of the URL or a prefix of the host.
        for (String url : new String[]{ "https://peta.example.com/?q=portal.sekolah.example",
                "https://portal.sekolah.example.lain.test/", "tel:+62211234", "mailto:tu@sekolah.example" }) {
            assertTrue(url, c.shouldOverrideUrlLoading(w, permintaan(url, true)));
            Intent i = keluar();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
    }

    @Test
    public void downloadLinksGoToAnotherApp() {
        // A download link goes out as ACTION_VIEW with its URL.
        sw.getDownloadListener().onDownloadStart("https://portal.sekolah.example/rapor.pdf",
                "ua", "attachment", "application/pdf", 10);
        Intent i = keluar();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://portal.sekolah.example/rapor.pdf", i.getDataString());
    }

    @Test
    public void mainFrameErrorShowsOfflinePageWithRetryToLastLoadedPage() {
        // The retry link points to the last finished page, so onPageFinished must run before the
        // error.
        sw.getWebViewClient().onPageFinished(w, "https://portal.sekolah.example/login");
        galat(true, "net::ERR_NAME_NOT_RESOLVED");
        String html = sw.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>net::ERR_NAME_NOT_RESOLVED</p>"));
        assertTrue(html.contains("<a href=\"https://portal.sekolah.example/login\">Coba Lagi</a>"));
    }

    @Test
    public void emptyErrorTextAsksToCheckTheConnection() {
        // An empty error description is replaced by the check-your-connection text.
        galat(true, "");
        assertTrue(sw.getLastLoadDataWithBaseURL().data
                .contains("<p>Periksa koneksi internet Anda, lalu coba lagi.</p>"));
    }

    @Test
    public void subResourceErrorShowsNothing() {
        // A sub-resource error leaves the page alone, and no HTML is loaded.
        galat(false, "net::ERR_FAILED");
        assertNull(sw.getLastLoadDataWithBaseURL());
    }

    @Test
    public void progressBarShowsBelowHundredAndHidesAtHundred() {
        ProgressBar pb = cari(a.findViewById(android.R.id.content), ProgressBar.class);
        // At 35 the bar shows with progress 35. At 100 it becomes GONE.
        sw.getWebChromeClient().onProgressChanged(w, 35);
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertEquals(35, pb.getProgress());
        sw.getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(View.GONE, pb.getVisibility());
    }

    /** window.open: the page asks for a new window, which loads a page of the portal. */
    private WebView bukaPopup() {
        WebView.WebViewTransport t = w.new WebViewTransport();
        // The message carries the transport. The popup is read back from the transport after
        // onCreateWindow returns true, and it is then reported finished on a portal page.
        Message m = Message.obtain(new Handler(Looper.getMainLooper()));
        m.obj = t;
        assertTrue(sw.getWebChromeClient().onCreateWindow(w, false, true, m));
        WebView baru = t.getWebView();
        shadowOf(baru).getWebViewClient().onPageFinished(baru, "https://portal.sekolah.example/cetak");
        return baru;
    }

    @Test
    public void popupReplacesThePageUntilClosedOrBack() {
        WebView baru = bukaPopup();
        // The popup shares the main page's parent and hides it until onCloseWindow or back removes
        // it. Back only closes the popup and does not finish the activity.
        assertSame(w.getParent(), baru.getParent());
        assertEquals(View.VISIBLE, baru.getVisibility());
        assertEquals(View.GONE, w.getVisibility());

        shadowOf(baru).getWebChromeClient().onCloseWindow(baru);
        assertNull(baru.getParent());
        assertEquals(View.VISIBLE, w.getVisibility());

        baru = bukaPopup();
        kembali();
        assertNull(baru.getParent());
        assertEquals(View.VISIBLE, w.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void outsideLinkInPopupGoesToAnotherApp() {
        WebView baru = bukaPopup();
        assertTrue(shadowOf(baru).getWebViewClient().shouldOverrideUrlLoading(baru,
                permintaan("https://peta.example.com/", true)));
        assertEquals("https://peta.example.com/", keluar().getDataString());
    }

    /**
     * Sends status-bar insets at the top and navigation-bar insets at the bottom to the content's
     * first child.
     */
    private void sisipan(int atas, int bawah) {
        ViewGroup isi = a.findViewById(android.R.id.content);
        isi.getChildAt(0).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, atas, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, bawah))
                .build());
    }

    @Test
    public void layoutIsPaddedByStatusAndNavigationBars() {
        assertEquals(0xFFFFFFFF, a.getWindow().getStatusBarColor());
        sisipan(24, 48);
        View akar = (View) w.getParent();
        assertEquals(24, akar.getPaddingTop());
        assertEquals(48, akar.getPaddingBottom());
    }

    @Test
    public void insetOverAQuarterOfTheScreenCountsAsZero() {
        // A quarter is heightPixels divided by 4 in integer division. A bottom inset one pixel
        // over that gives a bottom padding of 0, while the 24 px top still applies.
        int seperempat = a.getResources().getDisplayMetrics().heightPixels / 4;
        sisipan(24, seperempat + 1);
        assertEquals(24, ((View) w.getParent()).getPaddingTop());
        assertEquals(0, ((View) w.getParent()).getPaddingBottom());
    }

    @Test
    public void pauseFlushesCookies() {
        // The counter is shared and never reset, so the test compares against the value taken just
        // before pause.
        int sebelum = BayanganKuki.flush;
        kendali.pause();
        assertEquals(sebelum + 1, BayanganKuki.flush);
    }
}
