/*
 * Robolectric tests with native graphics for face recognition and the edge detector. Each runs
 * once with the service marked unavailable and once marked available, so both back ends must give
 * the same answers. The pictures are synthetic: dark ovals on a white bitmap, one per expected
 * face. Each test asserts right after its call, so the callback must have run by then.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import app.scanner.EdgeDetector;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRecognitionHelperTest {

    /** White picture with the given number of dark ovals. */
    static Bitmap faces(int count) {
        // Ovals are 40 wide and 60 tall, starting 60 px apart. Two ovals cover x 10–50 and 70–110.
        // A fourth oval would start at x 190 and run past the 200 px width.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(90, 60, 40));
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < count; i++) {
            canvas.drawOval(10 + i * 60, 20, 50 + i * 60, 80, paint);
        }
        return bitmap;
    }

    @After
    public void noService() {
        // Reset after each test so the availability flag set by one test does not leak into the
        // next.
        availability.ServiceAvailability.setAvailable(false);
    }

    @Test
    public void recognizeGivesOneResultPerFaceOnEitherBackEnd() {
        for (boolean service : new boolean[] {false, true}) {
            availability.ServiceAvailability.setAvailable(service);
            TextRecognitionHelper helper = new TextRecognitionHelper(RuntimeEnvironment.getApplication());
            List<ResultWrapper> results = new ArrayList<>();
            helper.recognize(faces(2), results::addAll);
            assertEquals(2, results.size());
            // The second result must carry label index 1, so results arrive in an order in which
            // the label index follows the face.
            assertEquals(Integer.valueOf(1), results.get(1).getLabelIndex());
            // Each 40×60 oval must give a confidence above 0.5 and a size value below 0.5.
            assertTrue(results.get(0).getConfidence() > 0.5f && results.get(0).getSize() < 0.5f);
            results.clear();
            helper.recognize(faces(0), results::addAll);
            assertEquals(0, results.size());
        }
    }

    @Test
    public void edgeDetectorReportsWhetherExactlyTheExpectedFacesWereFound() {
        for (boolean service : new boolean[] {false, true}) {
            availability.ServiceAvailability.setAvailable(service);
            EdgeDetector detector = new EdgeDetector(RuntimeEnvironment.getApplication());
            List<Boolean> answers = new ArrayList<>();
            // The second argument is the expected count: 1 face for 1 gives true, 2 for 1 gives
            // false, and 0 for 0 gives true, since no faces is a match when none are expected.
            detector.detect(faces(1), 1, answers::add);
            detector.detect(faces(2), 1, answers::add);
            detector.detect(faces(0), 0, answers::add);
            assertEquals(List.of(true, false, true), answers);
        }
    }
}
