/*
 * Checks how files move between the web page and Android: the page's file chooser, camera capture
 * through the foto content provider, the AndroidKamera JavaScript bridge, and page downloads saved
 * into MediaStore Downloads through AndroidBerkas. Each test drives the web chrome client or a
 * bridge method, plays the started activity's result back with receiveResult, and then reads what
 * reached the page: either the chooser callback's answer kept in diterima, or the last evaluated
 * JavaScript. BayanganPemilih supplies the static FileChooserParams.parseResult. Order matters in
 * the camera and download tests: potret runs before receiveResult, and unduhan runs before simpan.
 */
package id.obbedor.yapeni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = BerkasTest.BayanganPemilih.class)
public class BerkasTest extends UjiAplikasi {

    /** The WebView provider's part of FileChooserParams, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class BayanganPemilih {
        /**
         * Only an OK result whose intent carries a data URI gives a one-element array. A cancel, a
         * null intent or an intent without data all give null, which is what
         * cancelledPickerGivesThePageNull expects the page to get.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                    ? new Uri[]{ data.getData() } : null;
        }
    }

    /**
     * Prefix of the app's foto provider URIs. Tests append a file name to it, and the bare prefix
     * alone stands for an empty name.
     */
    private static final String FOTO = "content://id.obbedor.yapeni.foto/";

    /**
     * Content resolver of the activity, set before each test. All provider and MediaStore tests go
     * through it.
     */
    private ContentResolver cr;
    /** What the page's callback got: null until it is called, then an array holding the answer. */
    private Uri[][] diterima;

    @Before
    public void resolver() {
        cr = a.getContentResolver();
    }

    /**
     * Builds open-mode params with the given accept types and capture flag, and shows the chooser.
     * assertTrue requires the client to take the request. The answer is wrapped in a one-element
     * outer array so that diterima null means the callback never ran, while diterima[0] null means
     * the page was answered with null.
     */
    private void pilihBerkas(final boolean tangkap, final String... jenis) {
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return jenis; }
            public boolean isCaptureEnabled() { return tangkap; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
        assertTrue(sw.getWebChromeClient().onShowFileChooser(w, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] v) { diterima = new Uri[][]{ v }; }
        }, p));
    }

    /**
     * Each call takes the next activity started for result off the shadow's queue, so a test reads
     * each launch once.
     */
    private ShadowActivity.IntentForResult dimulai() {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The camera app writes the photo through the URI that it was handed. */
    private Uri potret(Intent minta, byte[] foto) throws Exception {
        // Acts as the camera app: it reads the output URI the app put into the capture intent and
        // writes the bytes through the resolver, so they land wherever the provider maps that URI.
        Uri keluaran = minta.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream os = cr.openOutputStream(keluaran)) {
            os.write(foto);
        }
        return keluaran;
    }

    /**
     * try-with-resources on the handed stream closes it after reading, even when the read fails.
     */
    private static byte[] baca(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    @Test
    public void chosenFilesGoBackToThePage() {
        pilihBerkas(false, "application/pdf");
        Intent minta = dimulai().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, minta.getAction());
        Uri dipilih = Uri.parse("content://dokumen/rapor.pdf");
        // The answer is played back on the very intent that was started, so the app's result
        // handling matches it to its request.
        shadowOf(a).receiveResult(minta, Activity.RESULT_OK, new Intent().setData(dipilih));
        assertArrayEquals(new Uri[]{ dipilih }, diterima[0]);
    }

    @Test
    public void cancelledPickerGivesThePageNull() {
        // Even with no accept types at all, a picker is started and can be cancelled.
        pilihBerkas(false);
        shadowOf(a).receiveResult(dimulai().intent, Activity.RESULT_CANCELED, null);
        assertNull(diterima[0]);
    }

    @Test
    public void captureAsksCameraToWriteThroughFotoProvider() throws Exception {
        // Capture goes to the camera package only after pasangKamera.
        // captureWithoutCameraAppOpensThePicker shows the fallback without it.
        pasangKamera();
        pilihBerkas(true, "image/*");
        Intent minta = dimulai().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, minta.getAction());
        assertEquals("com.contoh.camera", minta.getPackage());
        Uri foto = potret(minta, new byte[]{ 1, 2, 3 });
        // The provider URI names the photo foto_ followed by digits and .jpg.
        assertTrue(foto.toString().matches("content://id\\.obbedor\\.yapeni\\.foto/foto_\\d+\\.jpg"));
        // The camera returns no data intent, and parseResult would give null for that. The page
        // must still get the output URI the app handed out.
        shadowOf(a).receiveResult(minta, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{ foto }, diterima[0]);
    }

    @Test
    public void captureWithoutCameraAppOpensThePicker() {
        pilihBerkas(true, "image/*");
        assertEquals(Intent.ACTION_GET_CONTENT, dimulai().intent.getAction());
    }

    /** A JPEG of the given size whose EXIF orientation tag asks for a quarter turn clockwise. */
    private static byte[] jpegTegak(int lebar, int tinggi) {
        // Encodes a blank bitmap of the requested size. Only its size matters to the tests.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap.createBitmap(lebar, tinggi, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 80, bos);
        byte[] jpeg = bos.toByteArray();
        byte[] app1 = {
            (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0,
            0, 0, 0, 0 };
        ByteArrayOutputStream hasil = new ByteArrayOutputStream();
        // The extra segment goes right after the first two bytes, the JPEG start-of-image marker,
        // and ahead of everything the encoder wrote.
        hasil.write(jpeg, 0, 2);
        hasil.write(app1, 0, app1.length);
        hasil.write(jpeg, 2, jpeg.length - 2);
        return hasil.toByteArray();
    }

    /**
     * The photo reaches the page as one evaluated call of window.__fotoKamera, guarded by a check
     * that the function exists. This returns the quoted argument by cutting off the prefix and the
     * three-character tail "');". On failure, the message shows the whole script.
     */
    private String fotoUntukHalaman() {
        String js = sw.getLastEvaluatedJavascript();
        String awal = "window.__fotoKamera&&window.__fotoKamera('";
        assertTrue(js, js.startsWith(awal) && js.endsWith("');"));
        return js.substring(awal.length(), js.length() - 3);
    }

    @Test
    public void jsCameraPhotoReachesPageScaledAndTurned() throws Exception {
        pasangKamera();
        panggilJs("AndroidKamera", "ambil", "environment");
        Intent minta = dimulai().intent;
        // The "environment" type leaves the facing extra out. The empty type in
        // emptyJsCameraTypeAsksForFrontCamera sets it to 1.
        assertFalse(minta.hasExtra("android.intent.extras.CAMERA_FACING"));
        potret(minta, jpegTegak(2400, 1200));
        shadowOf(a).receiveResult(minta, Activity.RESULT_OK, null);
        idle();
        // Worked numbers: the photo is 2400 wide by 1200 tall with a quarter-turn tag, so once
        // turned it is 1200 by 2400. The asserted 600 by 1200 is that turned image at half scale,
        // so the photo must be both turned and scaled.
        byte[] jpeg = Base64.decode(fotoUntukHalaman(), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(600, b.getWidth());
        assertEquals(1200, b.getHeight());
    }

    @Test
    public void jsCameraIsAvailableOnlyWithCameraApp() throws Exception {
        // Within one activity, tersedia answers false before pasangKamera and true after it.
        assertEquals(false, panggilJs("AndroidKamera", "tersedia"));
        pasangKamera();
        assertEquals(true, panggilJs("AndroidKamera", "tersedia"));
    }

    @Test
    public void cancelledJsCameraGivesThePageEmptyText() throws Exception {
        pasangKamera();
        panggilJs("AndroidKamera", "ambil", "environment");
        shadowOf(a).receiveResult(dimulai().intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled capture still calls the page hook, with an empty string in place of base64.
        assertEquals("", fotoUntukHalaman());
    }

    @Test
    public void emptyJsCameraTypeAsksForFrontCamera() throws Exception {
        pasangKamera();
        panggilJs("AndroidKamera", "ambil", "");
        assertEquals(1, dimulai().intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
    }

    @Test
    public void fotoProviderWritesReadsAndDescribesFilesInKameraFolder() throws Exception {
        // A name under FOTO maps to a file of the same name in the app's external "kamera" folder.
        // The asserted SIZE of 8 is the UTF-8 byte count of "isi foto".
        Uri u = Uri.parse(FOTO + "rapor.jpg");
        try (OutputStream os = cr.openOutputStream(u)) {
            os.write("isi foto".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new File(a.getExternalFilesDir("kamera"), "rapor.jpg").exists());
        assertEquals("isi foto", new String(baca(cr.openInputStream(u)), StandardCharsets.UTF_8));
        assertEquals("image/jpeg", cr.getType(u));
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("rapor.jpg", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(8, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void fotoProviderKeepsDotDotNamesInsideKameraFolder() throws Exception {
        // %2F decodes to '/', so this name climbs two folders up. The assertion holds the provider
        // to keeping only the last part, luar.jpg, inside kamera.
        try (OutputStream os = cr.openOutputStream(Uri.parse(FOTO + "..%2F..%2Fluar.jpg"))) {
            os.write(1);
        }
        assertTrue(new File(a.getExternalFilesDir("kamera"), "luar.jpg").exists());
    }

    @Test
    public void fotoProviderRefusesMissingFileAndEmptyName() throws Exception {
        // A name with no file refuses reading with FileNotFoundException. The bare prefix with no
        // name refuses even writing.
        try {
            cr.openInputStream(Uri.parse(FOTO + "tiada.jpg")).close();
            fail("missing file opened");
        } catch (FileNotFoundException expected) { }
        try {
            cr.openOutputStream(Uri.parse(FOTO)).close();
            fail("empty name opened");
        } catch (FileNotFoundException expected) { }
    }

    @Test
    public void fotoProviderGivesEmptyCursorForMissingFile() {
        // A missing file gives a cursor with zero rows. A null cursor would fail this test.
        try (Cursor c = cr.query(Uri.parse(FOTO + "tiada.jpg"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** Downloads land in MediaStore: Robolectric gives the first insert id 1, whose stream the test holds. */
    private ByteArrayOutputStream unduhan() {
        ByteArrayOutputStream isi = new ByteArrayOutputStream();
        // The stream for row 1 must be registered before simpan runs, so that the app's write for
        // that row lands in isi.
        shadowOf(cr).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), isi);
        return isi;
    }

    private static String tungguToast() throws Exception {
        // Polls up to 500 times, 10 ms apart, running idle() between tries, so a save that
        // completes later is still seen. Returns null if no toast appears.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private ContentValues disimpan() {
        // Values of the first insert the shadow resolver recorded, which is the MediaStore row the
        // download created.
        return shadowOf(cr).getInsertStatements().get(0).getContentValues();
    }

    @Test
    public void pageDownloadIsSavedInDownloadsUnderCleanName() throws Exception {
        sw.getWebViewClient().onPageFinished(w, "https://portal.sekolah.example/");
        idle();
        // Once a page finishes, the app injects script that calls window.AndroidBerkas.simpan,
        // which is how page downloads reach the bridge.
        assertTrue(sw.getLastEvaluatedJavascript().contains("window.AndroidBerkas.simpan("));
        ByteArrayOutputStream isi = unduhan();
        // Cleaning example: in "rapor:1/2?.pdf", each of ':', '/' and '?' becomes '_', giving
        // rapor_1_2_.pdf with the extension kept.
        panggilJs("AndroidBerkas", "simpan", "rapor:1/2?.pdf", "application/pdf",
                Base64.encodeToString("ISI".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals("Berkas tersimpan di folder Unduhan: rapor_1_2_.pdf", tungguToast());
        assertEquals("rapor_1_2_.pdf", disimpan().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", disimpan().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", disimpan().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("ISI", isi.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void emptyDownloadSavesNothing() throws Exception {
        // An empty base64 payload gives no insert and no toast. The short sleep and idle give any
        // later save time to appear before the checks.
        panggilJs("AndroidBerkas", "simpan", "a.txt", "text/plain", "");
        Thread.sleep(50);
        idle();
        assertTrue(shadowOf(cr).getInsertStatements().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutNameOrTypeGetsDefaults() throws Exception {
        unduhan();
        // A blank name and an empty type, with a non-empty payload, fall back to berkas- followed
        // by digits and application/octet-stream.
        panggilJs("AndroidBerkas", "simpan", " ", "", "SVNJ");
        assertTrue(tungguToast().startsWith("Berkas tersimpan di folder Unduhan: berkas-"));
        assertTrue(disimpan().getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("berkas-\\d+"));
        assertEquals("application/octet-stream", disimpan().getAsString(MediaStore.Downloads.MIME_TYPE));
    }
}
