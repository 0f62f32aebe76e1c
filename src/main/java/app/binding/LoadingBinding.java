/*
 * Wraps an inflated loading layout whose root is a ConstraintLayout and exposes its required
 * ProgressBar and RelativeLayout children as typed fields. Callers either inflate the layout
 * through inflate, which ends in bind, or call bind on an existing view. Both paths fail with a
 * NullPointerException that names the first child not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

/**
 * Binding of the loading layout.
 */
public final class LoadingBinding {
    private final ConstraintLayout root;
    public final ProgressBar progressBar;
    public final RelativeLayout layoutContainer;

    private LoadingBinding(ConstraintLayout root, ProgressBar progressBar, RelativeLayout layoutContainer) {
        this.root = root;
        this.progressBar = progressBar;
        this.layoutContainer = layoutContainer;
    }

    /**
     * Children are looked up in a fixed order and id always holds the one last tried, so on
     * failure the message names the first missing view. The root cast runs only after both
     * children are found.
     */
    public static LoadingBinding bind(View view) {
        int id = ViewIds.loadingProgress;
        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, id);
        if (progressBar != null) {
            id = ViewIds.loadingContainer;
            RelativeLayout layoutContainer = (RelativeLayout) ViewBindings.findChildViewById(view, id);
            if (layoutContainer != null) {
                return new LoadingBinding((ConstraintLayout) view, progressBar, layoutContainer);
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static LoadingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToRoot is false lets the inflater build layout params for
        // that parent. The view is then added by hand, so bind still receives the layout's own
        // root.
        View view = inflater.inflate(LayoutIds.loading, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public ConstraintLayout getRoot() {
        return root;
    }
}
