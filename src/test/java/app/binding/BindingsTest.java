/*
 * Robolectric tests for the view bindings. One inflates each binding and checks that it found its
 * views and the expected root. The other checks that binding a layout with a view removed fails
 * with an error naming that view. Both tests inflate through a theme-wrapped context so the theme
 * attributes used by the layouts resolve.
 */
package app.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.view.ContextThemeWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    /**
     * Wrapping the application in the app theme gives inflation a themed context; the plain
     * application context is not used directly.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.example.flutterapp.R.style.AppTheme);
    private final LayoutInflater inflater = LayoutInflater.from(context);

    @Test
    public void eachBindingInflatesItsLayoutWithEveryView() {
        LoadingBinding loading = LoadingBinding.inflate(inflater);
        assertNotNull(loading.progressBar);
        // The container's parent being the root shows that the root and the container are two
        // distinct views.
        assertSame(loading.getRoot(), loading.layoutContainer.getParent());

        FrameLayout parent = new FrameLayout(context);
        // With attach set to true, the inflated root must end up inside the given parent, as the
        // next assertion checks.
        TitleBinding title = TitleBinding.inflate(inflater, parent, true);
        assertSame(parent, title.getRoot().getParent());
        assertTrue(title.textPrimary instanceof TextView && title.textSecondary != null);

        PagerBinding pager = PagerBinding.inflate(inflater);
        assertNotNull(pager.pager);
        assertNotNull(pager.recyclerList);

        PreviewBinding preview = PreviewBinding.inflate(inflater);
        assertNotNull(preview.previewView);
        assertNotNull(preview.gifResult);
        assertNotNull(preview.imageDone);
        // In the preview layout, the frameResult field is the root view itself.
        assertSame(preview.getRoot(), preview.frameResult);
    }

    @Test
    public void bindOnALayoutMissingAViewNamesIt() {
        // Inflated without a parent, so the root can be changed before bind is called.
        LinearLayout root = (LinearLayout) inflater.inflate(res.LayoutIds.title, null, false);
        root.removeView(root.findViewById(res.ViewIds.textSecondary));
        try {
            TitleBinding.bind(root);
            fail();
        } catch (NullPointerException e) {
            // The message names the full resource name of the removed id, including its package,
            // not just the field name.
            assertEquals("Missing required view with ID: com.example.flutterapp:id/textSecondary", e.getMessage());
        }
    }
}
