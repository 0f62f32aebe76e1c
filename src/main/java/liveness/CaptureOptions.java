package liveness;

import java.io.Serializable;

/**
 * Capture options of a liveness session; the defaults apply.
 */
public class CaptureOptions implements Serializable {
}
