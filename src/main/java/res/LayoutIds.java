package res;

import com.example.flutterapp.R;

/**
 * Layouts of the scan screens, as the bindings in app.binding inflate them.
 */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int loading = R.layout.loading;
    public static final int pager = R.layout.pager;
    public static final int preview = R.layout.preview;
    public static final int title = R.layout.title;
}
