/*
 * Stand-in for the ID-scan SDK's animated-GIF view (me.vidv.vidvocrsdk.util.ValifyGifView): a
 * plain View that layouts can hold; it decodes no GIF.
 */
package me.vidv.vidvocrsdk.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ValifyGifView extends View {
    public ValifyGifView(Context context) {
        super(context);
    }

    public ValifyGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
