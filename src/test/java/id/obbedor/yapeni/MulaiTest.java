package id.obbedor.yapeni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MulaiTest {

    @After
    public void tutupSplash() {
        SplashLayar.tutup();
    }

    @Test
    public void launcherStartsThePortalWithItsBridges() throws Exception {
        Activity a = Peluncur.luncurkan().get();
        assertTrue(a instanceof MainActivity);
        WebView w = Peluncur.halaman(a);
        ShadowWebView sw = shadowOf(w);
        assertEquals("https://portal.sekolah.example/", sw.getLastLoadedUrl());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" YapeniApp/1.0"));
        assertTrue(w.getSettings().getJavaScriptEnabled());
        for (String nama : new String[]{ "AppShare", "AndroidKamera", "AndroidBerkas", "AndroidCetak" }) {
            assertNotNull(nama, sw.getJavascriptInterface(nama));
        }
        ShadowActivity.PermissionsRequest izin = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, izin.requestedPermissions);
    }

    private static ImageView splash(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        Object atas = decor.getChildAt(decor.getChildCount() - 1);
        return atas instanceof ImageView ? (ImageView) atas : null;
    }

    private static void tunggu(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashCoversTheWindowUntilPageFinishedAndMinimumPassed() throws Exception {
        Activity a = Peluncur.luncurkan().get();
        ImageView s = splash(a);
        assertNotNull(s);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, s.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, s.getLayoutParams().height);
        Drawable gambar = s.getDrawable();
        assertEquals(a.getResources().getIdentifier("logo_splash", "drawable", a.getPackageName()),
                shadowOf(gambar).getCreatedFromResId());

        tunggu(1500);
        assertSame(s, splash(a));
        WebView w = Peluncur.halaman(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://portal.sekolah.example/");
        tunggu(400);
        assertNull(splash(a));
    }

    @Test
    public void pageFinishedEarlyClosesSplashAtTheMinimumNotBefore() throws Exception {
        Activity a = Peluncur.luncurkan().get();
        WebView w = Peluncur.halaman(a);
        tunggu(300);
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://portal.sekolah.example/");
        tunggu(850);
        assertNotNull(splash(a));
        assertEquals(1f, splash(a).getAlpha(), 0f);
        tunggu(400);
        assertNull(splash(a));
    }

    @Test
    public void withoutFinishedPageSplashStaysUntilSafetyClose() throws Exception {
        Activity a = Peluncur.luncurkan().get();
        tunggu(9100);
        assertNotNull(splash(a));
        tunggu(400);
        assertNull(splash(a));
    }
}
