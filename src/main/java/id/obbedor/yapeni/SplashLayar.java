package id.obbedor.yapeni;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Splash layar berbasis native: sebuah ImageView yang ditempel di atas isi jendela.
 *
 * - JARING AMAN: lapisan splash otomatis menghilang setelah minimal durasi
 *   ditambah JARING_AMAN_MS (8 detik) walaupun halamanSelesai() tidak sampai
 *   dipanggil.
 * - Operasi publik dibungkus try-catch(Throwable) supaya splash tidak
 *   menggagalkan aplikasi.
 * - Sumber gambar diambil lewat resource drawable "logo_splash".
 */
public class SplashLayar {

    private static final String NAMA_GAMBAR = "logo_splash";
    private static final long JARING_AMAN_MS = 8000L;

    /**
     * State is static, so at most one splash exists per process. A non-null lapis means the
     * overlay is still showing.
     */
    private static ImageView lapis;
    private static Handler jam;
    private static long mulai;
    private static int minimalMs;
    private static boolean halamanSiap;

    private SplashLayar() {
        // tidak pernah dipakai langsung - murni kumpulan method statik
    }

    /**
     * Pasang lapisan splash di aktivitas. Splash tampil minimal selama
     * minimalMs milidetik.
     */
    public static void pasang(Activity activity, int minimalMs) {
        try {
            // A second call while the splash is showing is ignored, and the first call's timers
            // stay in force.
            if (lapis != null) return; // sudah terpasang

            int idGambar = activity.getResources()
                    .getIdentifier(NAMA_GAMBAR, "drawable", activity.getPackageName());
            // getIdentifier returns 0 when no drawable with that name exists.
            if (idGambar == 0) return; // gambar tidak ada - langsung lanjut tanpa splash

            ImageView gambar = new ImageView(activity);
            gambar.setImageResource(idGambar);
            // CENTER_CROP = mengisi penuh layar menjaga proporsi, tidak ada gepeng/peregangan
            gambar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gambar.setBackgroundColor(Color.parseColor("#057ae9"));
            // Tangkap sentuhan supaya user tidak bisa klik apa pun di belakang splash
            gambar.setClickable(true);
            gambar.setFocusable(true);
            gambar.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Tempel di atas seluruh isi jendela
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(gambar);
            lapis = gambar;

            // Reset so a halamanSelesai() from an earlier splash cannot close this one early.
            halamanSiap = false;
            // A negative minimum is clamped to 0. With minimalMs 2000, the forced close runs at
            // 10000 ms.
            SplashLayar.minimalMs = minimalMs < 0 ? 0 : minimalMs;
            // uptimeMillis is the same clock postDelayed uses, so the elapsed-time check in
            // halamanSelesai() matches the timers.
            mulai = SystemClock.uptimeMillis();

            // An earlier splash's timers would close this one before its minimum.
            if (jam != null) jam.removeCallbacksAndMessages(null);
            // new Handler() binds to the calling thread's Looper, so pasang() must run on a thread
            // that has one, such as the main thread.
            Handler h = new Handler();
            jam = h;
            // Normal: tutup hanya setelah minimal tampil DAN halaman juga selesai dimuat
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the page finished before the minimum elapsed, this timer does the
                    // closing. Otherwise halamanSelesai() closes it.
                    if (halamanSiap) {
                        tutup();
                    }
                }
            }, SplashLayar.minimalMs);
            // Jaring aman: pasti hilang walau kondisi normal tidak tercapai
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tutup();
                }
            }, SplashLayar.minimalMs + JARING_AMAN_MS);
        } catch (Throwable abaikan) {
            // tidak pernah menggagalkan aplikasi hanya gara-gara splash
            lapis = null;
        }
    }

    /**
     * Panggil setiap kali halaman selesai dimuat.
     * Splash hanya akan benar-benar tertutup setelah minimal durasi tercapai.
     */
    public static void halamanSelesai() {
        // Set before the time check so the minimum timer can still close the splash when this call
        // comes early.
        halamanSiap = true;
        try {
            if (lapis != null && (SystemClock.uptimeMillis() - mulai) >= minimalMs) {
                tutup();
            }
        } catch (Throwable abaikan) {
        }
    }

    /** Tutup splash dengan efek memudar halus. Aman dipanggil berkali-kali. */
    public static void tutup() {
        final ImageView l = lapis;
        if (l == null) return;
        lapis = null; // pastikan hanya diproses sekali, walau tutup() dipanggil berulang
        try {
            // Fade out for 260 ms, then detach the view in the end action.
            l.animate()
                    .alpha(0f)
                    .setDuration(260L)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            lepas(l);
                        }
                    })
                    .start();
        } catch (Throwable abaikan) {
            // kalau animasi gagal, tetap lepaskan paksa
            lepas(l);
        }
    }

    private static void lepas(View l) {
        try {
            // The parent is null once the view has already been removed.
            ViewGroup induk = (ViewGroup) l.getParent();
            if (induk != null) {
                induk.removeView(l);
            }
        } catch (Throwable abaikan) {
        }
    }
}
