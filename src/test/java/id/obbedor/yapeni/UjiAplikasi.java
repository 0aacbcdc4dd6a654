/*
 * A Robolectric base for app tests. Before each test it builds and sets up the activity named by
 * the package's launch intent, keeps the first WebView of its content view and its shadow, and
 * clears the activities started during setup. Tests then use the helpers to search the view tree,
 * press back, call JavaScript interface methods, answer permission requests and register a camera
 * app. After each test it calls SplashLayar.tutup.
 */
package id.obbedor.yapeni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does, finds the views that onCreate builds and plays the other apps. */
@RunWith(RobolectricTestRunner.class)
public abstract class UjiAplikasi {

    ActivityController<? extends Activity> kendali;
    Activity a;
    WebView w;
    ShadowWebView sw;

    @Before
    public void luncurkan() throws Exception {
        // The activity class comes from the manifest's launch intent, not a fixed name, so tests
        // follow whichever activity the manifest launches.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("id.obbedor.yapeni");
        kendali = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        a = kendali.get();
        w = cari(a.findViewById(android.R.id.content), WebView.class);
        sw = shadowOf(w);
        // Activities started during setup are dropped so a test's checks see only the ones it
        // triggers.
        shadowOf(a).clearNextStartedActivities();
    }

    /** SplashLayar keeps its state in static fields, which outlive a test in the sandbox. */
    @After
    public void tutupSplash() {
        SplashLayar.tutup();
    }

    /** The TextView of the content view whose text holds the given words. */
    TextView teks(String isi) {
        return cari(a.findViewById(android.R.id.content), TextView.class, isi);
    }

    static <T extends View> T cari(View v, Class<T> jenis) {
        return cari(v, jenis, null);
    }

    /**
     * Depth-first, parent before children, returning the first match or null. When isi is given, a
     * matching view is cast to TextView, so isi must only be passed with TextView or a subclass,
     * as teks does.
     */
    private static <T extends View> T cari(View v, Class<T> jenis, String isi) {
        if (jenis.isInstance(v) && (isi == null || ((TextView) v).getText().toString().contains(isi))) {
            return jenis.cast(v);
        }
        // A WebView is a ViewGroup, but its children are not searched.
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = cari(g.getChildAt(i), jenis, isi);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Both down and up are sent, as a real key press does, since back handling may react to either
     * event.
     */
    void kembali() {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of a JavaScript interface as the page's script does. */
    Object panggilJs(String antarmuka, String metode, Object... arg) throws Exception {
        Object o = sw.getJavascriptInterface(antarmuka);
        for (Method m : o.getClass().getMethods()) {
            // The first public method with this name and argument count is used. Overloads with
            // equal counts are not told apart.
            if (m.getName().equals(metode) && m.getParameterCount() == arg.length) {
                m.setAccessible(true);
                Object hasil = m.invoke(o, arg);
                // Work that the call posts to the main looper runs before the result is returned,
                // as it would after a real script call.
                idle();
                return hasil;
            }
        }
        throw new NoSuchMethodException(metode);
    }

    /** Answers the app's last permission request as the system's dialog does. */
    void jawabIzin(boolean beri) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        int[] hasil = new int[r.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(hasil, beri ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting also in the shadow application makes later permission checks agree with the
        // answer.
        if (beri) shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, hasil);
        // The result goes through the activity's internal permission-result path, so the app's
        // onRequestPermissionsResult receives it as from the real dialog.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:",
                r.requestCode, Activity.RESULT_OK, data);
    }

    /** Installs a camera app that answers ACTION_IMAGE_CAPTURE. */
    static void pasangKamera() throws Exception {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName kamera = new ComponentName("com.contoh.camera", "com.contoh.camera.Potret");
        spm.addActivityIfNotPresent(kamera);
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents passed to startActivity are resolved with CATEGORY_DEFAULT, so without
        // it the camera would not match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        spm.addIntentFilterForActivity(kamera, f);
    }
}
