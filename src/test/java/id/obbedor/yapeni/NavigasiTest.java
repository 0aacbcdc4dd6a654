package id.obbedor.yapeni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NavigasiTest {

    private static final int PRIMER = 0xFF1E40AF;
    private static final int ABU = 0xFF64748B;
    private static final String[] TAB = { "Beranda", "Lapor", "Masuk", "Dinas", "Menu" };

    @After
    public void tutupSplash() {
        SplashLayar.tutup();
    }

    private static void cekTabAktif(Activity a, String aktif) {
        for (String t : TAB) {
            assertEquals(t, t.equals(aktif) ? PRIMER : ABU, tab(a, t).getCurrentTextColor());
        }
    }

    private static TextView tab(Activity a, String label) {
        return Peluncur.teks(a, "\n" + label);
    }

    /** The sheet is the layout that holds the title; the backdrop lies just below it. */
    private static View lembar(Activity a) {
        return (View) Peluncur.teks(a, "LAYANAN & INFORMASI").getParent();
    }

    private static View tirai(Activity a) {
        ViewGroup lapis = (ViewGroup) lembar(a).getParent();
        return lapis.getChildAt(lapis.indexOfChild(lembar(a)) - 1);
    }

    @Test
    public void tabsLoadTheirPagesAndMarkTheShownOne() throws Exception {
        Activity a = Peluncur.luncurkan().get();
        ShadowWebView sw = Peluncur.bayangan(a);
        WebView w = Peluncur.halaman(a);
        tab(a, "Lapor").performClick();
        assertEquals("https://portal.sekolah.example/register", sw.getLastLoadedUrl());
        sw.getWebViewClient().onPageFinished(w, "https://portal.sekolah.example/register");
        cekTabAktif(a, "Lapor");
        tab(a, "Dinas").performClick();
        assertEquals("https://pekerjaan-umum.kabupaten.example/", sw.getLastLoadedUrl());
        sw.getWebViewClient().onPageFinished(w, "https://pekerjaan-umum.kabupaten.example/");
        cekTabAktif(a, "Dinas");
    }

    @Test
    public void menuSheetOpensOverThePageAndClosesByItemBackdropOrMenu() throws Exception {
        Activity a = Peluncur.luncurkan().get();
        ShadowWebView sw = Peluncur.bayangan(a);
        View menu = tab(a, "Menu");
        assertEquals(View.GONE, lembar(a).getVisibility());

        menu.performClick();
        assertEquals(View.VISIBLE, lembar(a).getVisibility());
        assertEquals(View.VISIBLE, tirai(a).getVisibility());
        assertSame(((ViewGroup) lembar(a).getParent()).getChildAt(0), Peluncur.halaman(a).getParent());
        cekTabAktif(a, "Menu");
        ViewGroup daftar = Peluncur.cari(lembar(a), android.widget.ScrollView.class);
        assertEquals(9, ((ViewGroup) daftar.getChildAt(0)).getChildCount());

        Peluncur.teks(a, "Kontak").performClick();
        assertEquals("https://pekerjaan-umum.kabupaten.example/kontak/", sw.getLastLoadedUrl());
        assertEquals(View.GONE, lembar(a).getVisibility());
        assertEquals(View.GONE, tirai(a).getVisibility());

        menu.performClick();
        tirai(a).performClick();
        assertEquals(View.GONE, lembar(a).getVisibility());

        menu.performClick();
        menu.performClick();
        assertEquals(View.GONE, lembar(a).getVisibility());
    }

    private static void kembali(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backClosesSheetThenGoesBackThenLeaves() throws Exception {
        Activity a = Peluncur.luncurkan().get();
        ShadowWebView sw = Peluncur.bayangan(a);
        sw.setCanGoBack(true);
        tab(a, "Menu").performClick();
        kembali(a);
        assertEquals(View.GONE, lembar(a).getVisibility());
        assertEquals(0, sw.getGoBackInvocations());

        kembali(a);
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());

        sw.setCanGoBack(false);
        kembali(a);
        assertTrue(a.isFinishing());
    }
}
