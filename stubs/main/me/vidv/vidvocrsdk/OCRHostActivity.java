/*
 * Stand-in for the ID-scan SDK's scan screen (me.vidv.vidvocrsdk.OCRHostActivity), which can't be
 * had here. It plays the camera and the OCR server: the ID card "in front of the camera" is the
 * JSON set with putCard (the console's `card <json>`), with the same keys the host writes back.
 * It reports one outcome to the config's listener and finishes: DataError with the card's data, or
 * CodedError when there is no card or no session.
 */
package me.vidv.vidvocrsdk;

import android.app.Activity;
import android.os.Bundle;

import ocr.data.OcrPayload;
import ocr.sdk.CodedError;
import ocr.sdk.DataError;
import ocr.sdk.ErrorCodes;
import ocr.sdk.OcrConfig;
import ocr.session.SessionData;

import org.json.JSONObject;

public class OCRHostActivity extends Activity {
    private static JSONObject card;

    /** Puts an ID card in front of the stand-in camera; null takes it away. */
    public static void putCard(JSONObject json) {
        card = json;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OcrConfig config = OcrConfig.getInstance();
        SessionData session = (SessionData) getIntent().getSerializableExtra("VIDV_SESSION_DATA");
        if (session == null) {
            config.getListener().onError(new CodedError(ErrorCodes.ERROR_7101, "No session", null));
        } else if (card == null) {
            config.getListener().onError(new CodedError(ErrorCodes.ERROR_7001, "No ID card found", null));
        } else {
            OcrPayload.Images images = new OcrPayload.Images(
                    card.isNull("frontImage") ? null : card.optString("frontImage"),
                    card.isNull("backImage") ? null : card.optString("backImage"));
            config.getListener().onError(new DataError(new OcrPayload(images, new OcrPayload.NidData(card))));
        }
        finish();
    }
}
