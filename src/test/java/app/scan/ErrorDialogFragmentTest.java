/*
 * Robolectric tests for the error dialog. Each test shows the dialog from a host fragment's child
 * manager, so the host is the dialog's parent fragment. The host records the retry and cancel
 * calls it receives, in order. Each test checks the text shown, which buttons are visible, and
 * what a button press reports to the host.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogFragmentTest {

    /**
     * Records every callback as a string so a test can check both which callback ran and its
     * arguments.
     */
    public static class HostFragment extends Fragment implements DialogActionListener {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onCancel() {
            heard.add("cancel");
        }

        @Override
        public void onRetry(String message, int requestCode) {
            heard.add("retry " + message + " " + requestCode);
        }
    }

    private HostFragment host;

    private AlertDialog show(Bundle arguments) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host = new HostFragment();
        // commitNow attaches the host at once, so its child manager can be used on the next lines.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setArguments(arguments);
        dialog.show(host.getChildFragmentManager(), "error");
        // show only posts a transaction, so the looper must be run before the dialog exists and
        // the dialog field below is set.
        ShadowLooper.idleMainLooper();
        return dialog.dialog;
    }

    @Test
    public void withoutArgumentsShowsTheDefaultMessageAndRetriesWithTheTimeoutCode() {
        // With no arguments, the fragment falls back to its default message string.
        AlertDialog dialog = show(null);
        String message = host.getString(com.example.flutterapp.R.string.scan_error_message);
        TextView messageView = dialog.findViewById(android.R.id.message);
        assertEquals(message, messageView.getText().toString());
        assertNotNull(messageView.getTypeface());
        // Both the message view and a button must have a typeface set once the dialog is shown.
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getTypeface());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The retry carries the message shown and the request code 7005 that the fragment uses
        // when no arguments are given; after the press, the dialog must be dismissed.
        assertEquals("retry " + message + " 7005", host.heard.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelCallsTheHostAndAGivenMessageIsShown() {
        Bundle arguments = new Bundle();
        arguments.putString("", "Card not readable");
        AlertDialog dialog = show(arguments);
        assertEquals("Card not readable", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", host.heard.get(0));
    }

    @Test
    public void noCancelForTheCodesThatForbidIt() {
        Bundle arguments = new Bundle();
        // An integer argument of 5002 must hide the negative button and leave only the retry
        // button.
        arguments.putInt("", 5002);
        AlertDialog dialog = show(arguments);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
