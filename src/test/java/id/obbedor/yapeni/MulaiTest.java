/*
 * Checks MainActivity at launch: the first URL, the user-agent suffix, JavaScript with its four
 * bridges, the location request made at start, and the splash image over the window. Splash tests
 * move the main looper's clock with tunggu and report the page finished at chosen times to see
 * when the splash leaves.
 */
package id.obbedor.yapeni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;

public class MulaiTest extends UjiAplikasi {

    @Test
    public void launcherStartsThePortalWithItsBridges() {
        assertTrue(a instanceof MainActivity);
        assertEquals("https://portal.sekolah.example/", sw.getLastLoadedUrl());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" YapeniApp/1.0"));
        assertTrue(w.getSettings().getJavaScriptEnabled());
        for (String nama : new String[]{ "AppShare", "AndroidKamera", "AndroidBerkas", "AndroidCetak" }) {
            assertNotNull(nama, sw.getJavascriptInterface(nama));
        }
        assertArrayEquals(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    private ImageView splash() {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The splash is taken as the top child of the decor view. null means it has already been
        // removed.
        Object atas = decor.getChildAt(decor.getChildCount() - 1);
        return atas instanceof ImageView ? (ImageView) atas : null;
    }

    private static void tunggu(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void halamanSelesai() {
        sw.getWebViewClient().onPageFinished(w, "https://portal.sekolah.example/");
    }

    @Test
    public void splashCoversTheWindowUntilPageFinishedAndMinimumPassed() {
        ImageView s = splash();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, s.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, s.getLayoutParams().height);
        assertEquals(a.getResources().getIdentifier("logo_splash", "drawable", a.getPackageName()),
                shadowOf(s.getDrawable()).getCreatedFromResId());
        // At 1500 ms with no finished page the same splash remains. 400 ms after the page
        // finishes, it is gone.
        tunggu(1500);
        assertSame(s, splash());
        halamanSelesai();
        tunggu(400);
        assertNull(splash());
    }

    @Test
    public void pageFinishedEarlyClosesSplashAtTheMinimumNotBefore() {
        // Worked times: the page finishes at 300 ms. At 1150 ms the splash is still fully opaque,
        // and by 1550 ms it is gone, so an early finish does not close it before a minimum within
        // that window.
        tunggu(300);
        halamanSelesai();
        tunggu(850);
        assertEquals(1f, splash().getAlpha(), 0f);
        tunggu(400);
        assertNull(splash());
    }

    @Test
    public void withoutFinishedPageSplashStaysUntilSafetyClose() {
        // With no finished page, the splash is still there at 9100 ms and gone by 9500 ms.
        tunggu(9100);
        assertNotNull(splash());
        tunggu(400);
        assertNull(splash());
    }
}
