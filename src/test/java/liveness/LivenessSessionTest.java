/*
 * Tests LivenessSession.Builder. start checks the settings and then either reports one ErrorDetail
 * to the listener and returns null, or starts HostLivenessActivity from the host activity.
 * runStartedCamera runs that screen, after which the listener holds one ResultFailure carrying the
 * LivenessResult. Face matching is checked with an empty and with a decodable reference image, and
 * a missing camera frame is checked as an OutcomeFailure.
 */
package liveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import me.vidv.vidvlivenesssdk.HostLivenessActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivenessSessionTest {
    /**
     * JUnit makes a new instance for each test, so every test has its own host, started-activity
     * list and heard list.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Failure> heard = new ArrayList<>();

    /**
     * A valid configuration; each test changes one setting from here.
     */
    private LivenessSession.Builder builder() {
        return new LivenessSession.Builder().setBaseUrl("https://liveness.example").setBundleKey("key")
                .setAccessToken("token").setLanguage("en");
    }

    private LivenessResult runStartedCamera() {
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(HostLivenessActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(HostLivenessActivity.class, started).setup();
        assertEquals(1, heard.size());
        // The result arrives inside a ResultFailure even when liveness passed, and the cast relies
        // on that.
        return ((ResultFailure) heard.get(0)).result;
    }

    @Test
    public void faceMatchesOnlyWithAReferenceImage() {
        // An empty image still lets a session with one step start, but it gives no face match.
        assertNotNull(builder().setImage(new byte[0]).addStep().start(host, heard::add));
        LivenessResult result = runStartedCamera();
        assertTrue(result.getLivenessSuccess());
        assertFalse(result.getFacematchSuccess());
        assertNull(result.getFacematchTransactionId());
        assertFalse(result.getCapturedImage().isEmpty());

        // Emptied so the single-message check in runStartedCamera holds for the second run.
        heard.clear();
        // An 8x8 bitmap encoded as PNG gives decodable reference bytes, and with them the face
        // match succeeds and carries a transaction id.
        Bitmap reference = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        reference.compress(Bitmap.CompressFormat.PNG, 100, png);
        builder().setImage(png.toByteArray()).start(host, heard::add);
        result = runStartedCamera();
        assertTrue(result.getFacematchSuccess());
        assertNotNull(result.getFacematchTransactionId());
    }

    @Test
    public void noFaceInViewIsAnOutcomeFailure() {
        // With no frame no face is found. The finally block puts back a 4x4 frame so tests after
        // this one have a camera frame again.
        HostLivenessActivity.setCameraFrame(null);
        try {
            builder().start(host, heard::add);
            Robolectric.buildActivity(HostLivenessActivity.class,
                    Shadows.shadowOf(host).getNextStartedActivity()).setup();
            assertEquals(ErrorCode.faceNotDetected.intValue(), ((OutcomeFailure) heard.get(0)).code);
        } finally {
            HostLivenessActivity.setCameraFrame(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
    }

    @Test
    public void validationReportsOneErrorDetailAndStartsNothing() {
        // Each start reports one code: language "fr" gives 6004, a blank bundle key 6002, three
        // steps 6224 and four steps 6212. A single step started a session in the test above.
        assertNull(builder().setLanguage("fr").start(host, heard::add));
        assertNull(builder().setBundleKey(" ").start(host, heard::add));
        assertNull(builder().addStep().addStep().addStep().start(host, heard::add));
        assertNull(builder().addStep().addStep().addStep().addStep().start(host, heard::add));
        assertEquals(4, heard.size());
        assertEquals(6004, ((ErrorDetail) heard.get(0)).code);
        assertEquals(6002, ((ErrorDetail) heard.get(1)).code);
        assertEquals(6224, ((ErrorDetail) heard.get(2)).code);
        assertEquals(6212, ((ErrorDetail) heard.get(3)).code);
        assertNull(Shadows.shadowOf(host).getNextStartedActivity());
    }
}
