/*
 * Checks the bottom tabs, the menu sheet and the back key. Tab views are found by their text, a
 * newline followed by the label, and the shown tab is judged by its text color. The sheet is found
 * through its title text, and the backdrop is the sibling just before it in the same parent. Tests
 * report each load finished before checking which tab is marked.
 */
package id.obbedor.yapeni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;

public class NavigasiTest extends UjiAplikasi {

    private static final String[] TAB = { "Beranda", "Lapor", "Masuk", "Dinas", "Menu" };

    private TextView tab(String label) {
        return teks("\n" + label);
    }

    private void cekTabAktif(String aktif) {
        for (String t : TAB) {
            // The active tab must have the first color and every other tab the second.
            assertEquals(t, t.equals(aktif) ? 0xFF1E40AF : 0xFF64748B, tab(t).getCurrentTextColor());
        }
    }

    /** The sheet is the layout that holds the title; the backdrop lies just below it. */
    private View lembar() {
        return (View) teks("LAYANAN & INFORMASI").getParent();
    }

    private View tirai() {
        ViewGroup lapis = (ViewGroup) lembar().getParent();
        // Relies on the backdrop being added directly before the sheet.
        return lapis.getChildAt(lapis.indexOfChild(lembar()) - 1);
    }

    @Test
    public void tabsLoadTheirPagesAndMarkTheShownOne() {
        tab("Lapor").performClick();
        assertEquals("https://portal.sekolah.example/register", sw.getLastLoadedUrl());
        sw.getWebViewClient().onPageFinished(w, "https://portal.sekolah.example/register");
        cekTabAktif("Lapor");
        tab("Dinas").performClick();
        assertEquals("https://pekerjaan-umum.kabupaten.example/", sw.getLastLoadedUrl());
        sw.getWebViewClient().onPageFinished(w, "https://pekerjaan-umum.kabupaten.example/");
        cekTabAktif("Dinas");
    }

    @Test
    public void menuSheetOpensOverThePageAndClosesByItemBackdropOrMenu() {
        View menu = tab("Menu");
        assertEquals(View.GONE, lembar().getVisibility());
        menu.performClick();
        assertEquals(View.VISIBLE, lembar().getVisibility());
        assertEquals(View.VISIBLE, tirai().getVisibility());
        // The first child of the sheet's parent holds the WebView, so backdrop and sheet lie over
        // the page.
        assertSame(((ViewGroup) lembar().getParent()).getChildAt(0), w.getParent());
        cekTabAktif("Menu");
        // The sheet's scroll content holds nine entries.
        assertEquals(9, ((ViewGroup) cari(lembar(), ScrollView.class).getChildAt(0)).getChildCount());

        // An item loads its page and closes both the sheet and the backdrop.
        teks("Kontak").performClick();
        assertEquals("https://pekerjaan-umum.kabupaten.example/kontak/", sw.getLastLoadedUrl());
        assertEquals(View.GONE, lembar().getVisibility());
        assertEquals(View.GONE, tirai().getVisibility());

        menu.performClick();
        tirai().performClick();
        assertEquals(View.GONE, lembar().getVisibility());

        menu.performClick();
        // Tapping Menu a second time toggles the sheet closed.
        menu.performClick();
        assertEquals(View.GONE, lembar().getVisibility());
    }

    @Test
    public void backClosesSheetThenGoesBackThenLeaves() {
        // Back works in order: first it closes the open sheet without goBack, then it goes back
        // while history exists, and with no history left it finishes the activity.
        sw.setCanGoBack(true);
        tab("Menu").performClick();
        kembali();
        assertEquals(View.GONE, lembar().getVisibility());
        assertEquals(0, sw.getGoBackInvocations());

        kembali();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());

        sw.setCanGoBack(false);
        kembali();
        assertTrue(a.isFinishing());
    }
}
