package contexts;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Wraps the context that a scan screen part is attached with.
 */
public final class ContextUtils {
    private ContextUtils() {
    }

    public static Context wrap(Context context) {
        return new ContextWrapper(context);
    }
}
