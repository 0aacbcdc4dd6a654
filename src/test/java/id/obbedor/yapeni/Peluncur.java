package id.obbedor.yapeni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does, and finds the views that onCreate builds. */
final class Peluncur {
    private Peluncur() { }

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> luncurkan() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("id.obbedor.yapeni");
        Class<? extends Activity> kelas =
                (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(kelas, i).setup();
    }

    /** The app's page: the first WebView in the content view. */
    static WebView halaman(Activity a) {
        return cari(a.findViewById(android.R.id.content), WebView.class);
    }

    static ShadowWebView bayangan(Activity a) {
        return shadowOf(halaman(a));
    }

    /** The TextView of the content view whose text holds the given words. */
    static TextView teks(Activity a, String isi) {
        return cariTeks(a.findViewById(android.R.id.content), isi);
    }

    private static TextView cariTeks(View v, String isi) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(isi)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = cariTeks(g.getChildAt(i), isi);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T extends View> T cari(View v, Class<T> jenis) {
        if (jenis.isInstance(v)) return jenis.cast(v);
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = cari(g.getChildAt(i), jenis);
                if (t != null) return t;
            }
        }
        return null;
    }
}
