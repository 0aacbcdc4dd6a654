/*
 * Checks the AppShare and AndroidCetak JavaScript bridges. Sharing goes out as a chooser wrapped
 * around an ACTION_SEND text intent, and printing hands a job to the print service. BayanganCetak
 * replaces PrintManager.print: it records the job name and attributes in static fields, or throws
 * when gagal is set. kosongkanCetak resets the name and flag before every test, since static state
 * outlives a test.
 */
package id.obbedor.yapeni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = JembatanTest.BayanganCetak.class)
public class JembatanTest extends UjiAplikasi {

    /** The print service, which Robolectric lacks: it keeps the job it is handed, or fails. */
    @Implements(PrintManager.class)
    public static class BayanganCetak {
        static String judul;
        static PrintAttributes atribut;
        static boolean gagal;

        @Implementation
        protected PrintJob print(String nama, PrintDocumentAdapter adapter, PrintAttributes attr) {
            if (gagal) throw new IllegalStateException("tidak ada layanan cetak");
            judul = nama;
            atribut = attr;
            return null;
        }
    }

    @Before
    public void kosongkanCetak() {
        BayanganCetak.judul = null;
        BayanganCetak.gagal = false;
    }

    /**
     * Takes the started chooser, checks its action and its "Bagikan via" title, and returns the
     * wrapped intent.
     */
    private Intent dibagikan() {
        Intent pemilih = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pemilih.getAction());
        assertEquals("Bagikan via", pemilih.getStringExtra(Intent.EXTRA_TITLE));
        return pemilih.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareOffersTextAndUrlWithTitleAsSubject() throws Exception {
        panggilJs("AppShare", "share", "Rapor", "Nilai semester", "https://portal.sekolah.example/r/1");
        Intent kirim = dibagikan();
        assertEquals(Intent.ACTION_SEND, kirim.getAction());
        assertEquals("text/plain", kirim.getType());
        // Text and URL are joined by a newline, and the title becomes the subject.
        assertEquals("Nilai semester\nhttps://portal.sekolah.example/r/1", kirim.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Rapor", kirim.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareWithEmptyTitleHasNoSubject() throws Exception {
        // An empty title adds no subject extra. An empty URL leaves the text as "Nilai" alone,
        // with no newline added.
        panggilJs("AppShare", "share", "", "Nilai", "");
        Intent kirim = dibagikan();
        assertEquals("Nilai", kirim.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(kirim.hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void printHandsAnA4JobUnderTheTitle() throws Exception {
        panggilJs("AndroidCetak", "cetakDengan", "Rapor Semester");
        assertEquals("Rapor Semester", BayanganCetak.judul);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, BayanganCetak.atribut.getMediaSize());
    }

    @Test
    public void printWithEmptyTitleIsCalledDokumen() throws Exception {
        // A blank title is trimmed away and replaced by "Dokumen".
        panggilJs("AndroidCetak", "cetakDengan", " ");
        assertEquals("Dokumen", BayanganCetak.judul);
    }

    @Test
    public void printFailureSaysPrintingIsUnavailable() throws Exception {
        BayanganCetak.gagal = true;
        // The shadow throws, and the app answers with a toast instead of failing.
        panggilJs("AndroidCetak", "cetak");
        assertEquals("Cetak tidak tersedia di perangkat ini.", ShadowToast.getTextOfLatestToast());
    }
}
