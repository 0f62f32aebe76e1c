/*
 * Binds a title layout whose root is a LinearLayout to two required TextViews, and exposes the
 * root a second time as layoutContent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

public final class TitleBinding {
    private final LinearLayout root;
    public final LinearLayout layoutContent;
    public final TextView textPrimary;
    public final TextView textSecondary;

    private TitleBinding(LinearLayout root, LinearLayout layoutContent, TextView textPrimary, TextView textSecondary) {
        this.root = root;
        this.layoutContent = layoutContent;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
    }

    /**
     * The root cast runs first, so a wrong root type throws ClassCastException before any lookup.
     * layoutContent is the root itself, passed twice to the constructor, because findChildViewById
     * searches only below the given view.
     */
    public static TitleBinding bind(View view) {
        LinearLayout root = (LinearLayout) view;
        int id = ViewIds.textPrimary;
        TextView textPrimary = (TextView) ViewBindings.findChildViewById(view, id);
        if (textPrimary != null) {
            id = ViewIds.textSecondary;
            TextView textSecondary = (TextView) ViewBindings.findChildViewById(view, id);
            if (textSecondary != null) {
                return new TitleBinding(root, root, textPrimary, textSecondary);
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * This is the only inflate overload here. attachToParent true needs a non-null parent, because
     * addView is called on it directly.
     */
    public static TitleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(LayoutIds.title, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRoot() {
        return root;
    }
}
