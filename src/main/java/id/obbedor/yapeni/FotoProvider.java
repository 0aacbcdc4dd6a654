package id.obbedor.yapeni;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * ContentProvider kecil untuk memberikan foto hasil kamera lewat URI "content://".
 *
 * - Hanya membaca/menulis file di dalam folder "kamera" milik aplikasi ini sendiri
 *   (getExternalFilesDir / getFilesDir).
 * - Nama file dari request URI dibersihkan (hanya pakai nama berkas terakhir),
 *   sehingga tidak bisa dipakai untuk path traversal (../) keluar folder ini.
 */
public class FotoProvider extends ContentProvider {

    /** Ambil File lengkap di folder "kamera" berdasarkan nama berkas dari URI. */
    private File berkas(Uri uri) {
        // getLastPathSegment gives null when the URI has no path segments, so there is no file
        // name to use.
        String nama = uri.getLastPathSegment();
        if (nama == null) return null;
        // Buang bagian path jika ada, hanya ambil nama berkasnya saja (anti path traversal)
        nama = new File(nama).getName();
        // An empty name would resolve to the "kamera" folder itself instead of a file inside it.
        if (nama.length() == 0) return null;
        File dir = getContext().getExternalFilesDir("kamera");
        // getExternalFilesDir returns null when external storage is unavailable. The fallback is a
        // different "kamera" folder in internal storage.
        if (dir == null) {
            dir = new File(getContext().getFilesDir(), "kamera");
        }
        return new File(dir, nama);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = berkas(uri);
        if (f == null) throw new FileNotFoundException("nama berkas kosong");
        // Any mode containing 'w' counts as a write. The parent folder is created because the file
        // may not exist yet.
        boolean tulis = (mode != null && mode.indexOf('w') >= 0);
        if (tulis) {
            File induk = f.getParentFile();
            if (induk != null && !induk.exists()) {
                induk.mkdirs();
            }
        } else if (!f.exists()) {
            throw new FileNotFoundException("berkas tidak ada");
        }
        // "rw" opens read-write without create or truncate. Other write modes such as "w" or "wt"
        // open write-only, creating the file and emptying any old content.
        int modeBuka = tulis
                ? (mode.indexOf('r') >= 0
                    ? ParcelFileDescriptor.MODE_READ_WRITE
                    : ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE)
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(f, modeBuka);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Metadata berkas (nama dan ukuran) untuk klien yang menanyakannya
        File f = berkas(uri);
        String[] kolom = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(kolom);
        // A missing file gives a cursor with zero rows, never null.
        if (f != null && f.exists()) {
            cursor.addRow(new Object[]{f.getName(), f.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports JPEG, whatever the file holds.
        return "image/jpeg";
    }

    /**
     * Files are written only through openFile, so insert, delete and update change nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
