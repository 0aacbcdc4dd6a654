/*
 * Checks how the page's location and camera permission requests become Android permission requests
 * and how the answer gets back. Each helper resets jawaban to null before asking, so null right
 * after a request means the page is still waiting on the Android dialog. jawabIzin is then called
 * to answer that dialog, and jawaban shows what the page received.
 */
package id.obbedor.yapeni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import org.junit.Test;

public class IzinTest extends UjiAplikasi {

    /**
     * Origin that every fake request comes from, also used in the expected "origin=allow" answers.
     */
    private static final String ASAL = "https://portal.sekolah.example/";

    /** The page's answers: "origin=allow", or "grant"/"deny". */
    private String jawaban;

    private void halamanMintaLokasi() {
        jawaban = null;
        sw.getWebChromeClient().onGeolocationPermissionsShowPrompt(ASAL, new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) { jawaban = origin + "=" + allow; }
        });
    }

    private void halamanMinta(final String... sumber) {
        jawaban = null;
        sw.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(ASAL); }
            public String[] getResources() { return sumber; }
            // Checks that only the video-capture resource is granted, even when audio was asked
            // for as well.
            public void grant(String[] r) {
                assertArrayEquals(new String[]{ RESOURCE_VIDEO_CAPTURE }, r);
                jawaban = "grant";
            }
            public void deny() { jawaban = "deny"; }
        });
    }

    @Test
    public void locationIsAskedAndTheAnswerPassedToThePage() {
        jawabIzin(false);
        halamanMintaLokasi();
        // Without the permission nothing is answered yet, and fine location is what gets
        // requested.
        assertNull(jawaban);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        jawabIzin(false);
        assertEquals(ASAL + "=false", jawaban);

        halamanMintaLokasi();
        jawabIzin(true);
        assertEquals(ASAL + "=true", jawaban);
    }

    @Test
    public void locationIsGrantedAtOnceWhenTheAppHoldsIt() {
        jawabIzin(true);
        halamanMintaLokasi();
        assertEquals(ASAL + "=true", jawaban);
    }

    @Test
    public void cameraIsAskedForPageAndTheAnswerDecides() {
        jawabIzin(false);
        halamanMinta(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        jawabIzin(false);
        assertEquals("deny", jawaban);

        // A request for audio and video is still pending here. When granted, the grant check above
        // requires video alone.
        halamanMinta(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertNull(jawaban);
        jawabIzin(true);
        assertEquals("grant", jawaban);
    }

    @Test
    public void cameraIsGrantedAtOnceWhenTheAppHoldsIt() {
        // When CAMERA is already held, the request is answered at once with no dialog.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        halamanMinta(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertEquals("grant", jawaban);
    }

    @Test
    public void requestWithoutVideoCaptureIsDenied() {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Audio alone is denied even though CAMERA is held, because only video capture is granted.
        halamanMinta(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals("deny", jawaban);
    }
}
