package liveness;

import java.io.Serializable;

/**
 * Display options of a liveness session; the defaults apply.
 */
public class DisplayOptions implements Serializable {
}
