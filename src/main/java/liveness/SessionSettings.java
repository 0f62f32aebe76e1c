/*
 * Groups CaptureOptions and DisplayOptions for a session; the fields are package-private and
 * neither getter returns null.
 */
package liveness;

import java.io.Serializable;

public class SessionSettings  implements Serializable {


    CaptureOptions captureOptions;
    DisplayOptions displayOptions;


    /**
     * A missing value yields a new default object on each call, so edits made to it are lost.
     */
    public CaptureOptions getCaptureOptions() {
        if (captureOptions == null)
            return new CaptureOptions();
        return captureOptions;
    }

    public DisplayOptions getDisplayOptions() {
        if (displayOptions == null)
            return new DisplayOptions();
        return displayOptions;
    }

}
