/*
 * Tests OcrConfig.Builder. start checks base URL, bundle key, access token and language; on a
 * problem it reports one SdkResponse to the listener and starts nothing, and otherwise it starts
 * OCRHostActivity. runStartedScan runs that screen so its outcome reaches the listener. The card
 * the screen returns is set with OCRHostActivity.putCard and cleared after each test.
 */
package ocr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import me.vidv.vidvocrsdk.OCRHostActivity;
import ocr.data.OcrPayload;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrConfigTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<SdkResponse> heard = new ArrayList<>();

    @After
    public void takeCardAway() {
        OCRHostActivity.putCard(null);
    }

    /**
     * Valid settings except the token, which each test picks.
     */
    private OcrConfig.Builder builder(String token) {
        return new OcrConfig.Builder().setBaseUrl("https://ocr.example").setBundleKey("key")
                .setAccessToken(token).setLanguage("en");
    }

    /** Runs the scan screen the config started, as Android would. */
    private void runStartedScan() {
        // Taking the intent off the host's list also leaves that list empty for later checks.
        Intent started = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(OCRHostActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(OCRHostActivity.class, started).setup();
    }

    @Test
    public void scanOfACardReachesTheListenerAsData() throws Exception {
        OCRHostActivity.putCard(new JSONObject("{\"firstName\":\"Mona\",\"frontConfidence\":0.9,\"frontImage\":\"Zm9v\"}"));
        builder("token").start(host, heard::add);
        runStartedScan();

        assertEquals(1, heard.size());
        // A successful scan arrives as a DataError, which the cast relies on.
        OcrPayload payload = ((DataError) heard.get(0)).getPayload();
        assertEquals("Mona", payload.getNidData().getFirstName());
        // Fields missing from the card come back as null for text and as 0.0 for a confidence.
        assertNull(payload.getNidData().getFullName());
        assertEquals(0.9, payload.getNidData().getFrontConfidence(), 0);
        assertEquals(0.0, payload.getNidData().getBackConfidence(), 0);
        assertEquals("Zm9v", payload.getImages().getFrontImage());
        // The singleton still holds the listener after the scan.
        assertTrue(OcrConfig.getInstance().getListener() != null);
    }

    @Test
    public void noCardIsACodedError() {
        builder("token").start(host, heard::add);
        runStartedScan();
        // Without a card the scan ends in a CodedError.
        assertTrue(heard.get(0) instanceof CodedError);
    }

    @Test
    public void validationReportsTheFirstMissingValueAndStartsNothing() {
        // Each start makes one report. A blank token gives 6001, an empty bundle key 6002, a null
        // base URL with an empty bundle key 6003, and a blank language 6004. The third case shows
        // the base URL is checked before the bundle key.
        builder(" ").start(host, heard::add);
        builder("token").setBundleKey("").start(host, heard::add);
        builder("token").setBaseUrl(null).setBundleKey("").start(host, heard::add);
        builder("token").setLanguage(" ").start(host, heard::add);
        assertEquals(4, heard.size());
        assertEquals(6001, ((SdkError) heard.get(0)).getCode());
        assertEquals(6002, ((SdkError) heard.get(1)).getCode());
        assertEquals(6003, ((SdkError) heard.get(2)).getCode());
        assertEquals(6004, ((SdkError) heard.get(3)).getCode());
        assertNull(org.robolectric.Shadows.shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aBaseUrlThatIsNoUrlCannotStartASession() {
        // A non-blank value that is not a URL gives a SessionError, and no screen starts.
        builder("token").setBaseUrl("valifystage").start(host, heard::add);
        assertEquals(1, heard.size());
        assertTrue(heard.get(0) instanceof SessionError);
        assertNull(org.robolectric.Shadows.shadowOf(host).getNextStartedActivity());
    }
}
