/*
 * Shows a themed alert with a message and a Retry button, plus a Cancel button in most cases, and
 * reports the user's choice to the parent fragment. onAttach binds that parent as the
 * DialogActionListener, and onCreateDialog reads the message and request code from the arguments
 * and builds the dialog. Each button handler dismisses the dialog before it calls back. On retry,
 * the message and request code stored while building are handed back.
 */
package app.scan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.res.ResourcesCompat;

import contexts.ContextUtils;
import decoding.StringDecoder;
import liveness.ErrorCode;
import liveness.SessionSettings;

public class ErrorDialogFragment extends AppCompatDialogFragment {
    private String message;
    private int requestCode;
    /**
     * Kept in a field so the onShow listener can reach the created dialog's message view and
     * buttons.
     */
    AlertDialog dialog;
    /**
     * Set in onAttach from the parent fragment; retry and cancel call it only after dismissing.
     */
    private DialogActionListener host;
    private SessionSettings settings;

    /**
     * Passes back the same message and request code the dialog showed, so the host can act on that
     * exact error.
     */
    private void retry() {
        dismiss();
        this.host.onRetry(this.message, this.requestCode);
    }

    private void cancel() {
        dismiss();
        this.host.onCancel();
    }

    public void setListener(SessionSettings sessionSettings) {
        this.settings = sessionSettings;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(ContextUtils.wrap(context));
        try {
            // The parent fragment, not the activity, must implement DialogActionListener. Any
            // other type is rethrown as a ClassCastException whose text begins with the parent's
            // toString.
            this.host = (DialogActionListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(new StringBuilder().insert(0, getParentFragment().toString()).append(StringDecoder.decode("")).toString());
        }
    }

    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), StyleIds.alertThemeId);
        if (getArguments() != null) {
            // Uses Strings.defaultMessage when the lookup yields null or a string equal to "", so
            // the dialog never shows a blank message.
            this.message = (getArguments().getString(StringDecoder.decode("")) == null) || (getArguments().getString(ResultWrapper.decodeString("")).equals("")) ? getString(Strings.defaultMessage) : getArguments().getString(ResultWrapper.decodeString(""));
            this.requestCode = getArguments().getInt(StringDecoder.decode(""));
        } else {
            this.message = getString(Strings.defaultMessage);
            // Without arguments, the request code is ErrorCode.timeout. That value then also
            // decides below whether Cancel is offered.
            this.requestCode = ErrorCode.timeout;
        }
        // No cancel button when the flag argument is 1 or for codes 5002 and 5029.
        if (getArguments() == null || getArguments().getInt(ResultWrapper.decodeString("")) != 1) {
            int code = this.requestCode;
            if ((code != 5002) && (code != 5029)) {
                builder.setNegativeButton(getString(Strings.cancelLabel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ErrorDialogFragment.this.cancel();
                    }
                });
            }
        }
        builder.setTitle(Strings.dialogTitle);
        builder.setMessage(this.message);
        builder.setPositiveButton(getString(Strings.retryLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                ErrorDialogFragment.this.retry();
            }
        });
        this.dialog = builder.create();
        // The fonts are applied in onShow because the AlertDialog's message view and buttons are
        // fetched from the dialog only once it is being shown.
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                ((TextView) ErrorDialogFragment.this.dialog.findViewById(android.R.id.message)).setTypeface(ResourcesCompat.getFont(ErrorDialogFragment.this.getContext(), ViewIds.fontFamilyId));
                ErrorDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(ResourcesCompat.getFont(ErrorDialogFragment.this.getContext(), ViewIds.fontWeightId));
                ErrorDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(ResourcesCompat.getFont(ErrorDialogFragment.this.getContext(), ViewIds.fontWeightId));
            }
        });
        return this.dialog;
    }
}
