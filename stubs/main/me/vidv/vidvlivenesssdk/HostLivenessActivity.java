/*
 * Stand-in for the liveness SDK's camera screen (me.vidv.vidvlivenesssdk.HostLivenessActivity),
 * which can't be had here. It plays the front camera and the face-match server: the camera's frame
 * is the bitmap set with setCameraFrame (a plain grey frame by default; null means no face in
 * view). With a frame the face is live, the captured image is that frame as Base64 JPEG, and the
 * face matches only when the session carries a reference image. Without one the run fails with
 * faceNotDetected. It reports one outcome to the session's listener and finishes.
 */
package me.vidv.vidvlivenesssdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.util.UUID;

import liveness.ErrorCode;
import liveness.LivenessResult;
import liveness.LivenessSession;
import liveness.Outcome;
import liveness.OutcomeFailure;
import liveness.ResultFailure;

public class HostLivenessActivity extends Activity {
    private static Bitmap cameraFrame = plainFrame();

    private static Bitmap plainFrame() {
        Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }

    /** Sets what the stand-in camera sees; null means no face in view. */
    public static void setCameraFrame(Bitmap frame) {
        cameraFrame = frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LivenessSession session = LivenessSession.getInstance();
        if (cameraFrame == null) {
            Outcome outcome = new Outcome();
            outcome.setFinished(true);
            session.getListener().onFailure(new OutcomeFailure(outcome, ErrorCode.faceNotDetected, "No face detected"));
        } else {
            boolean matched = !session.getImageBase64().isEmpty();
            session.getListener().onFailure(new ResultFailure(new LivenessResult(
                    LivenessSession.encodeBitmap(cameraFrame, 90), matched,
                    matched ? UUID.randomUUID().toString() : null, true)));
        }
        finish();
    }
}
