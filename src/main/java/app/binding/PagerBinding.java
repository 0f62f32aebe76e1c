/*
 * Binds a pager layout rooted at a LinearLayout to six required children: a Button, two
 * ImageViews, a ViewPager, a LinearLayout and a RecyclerView. bind checks each child in turn and
 * builds the final-field binding only when all six are present. The inflate overloads create the
 * view from LayoutIds.pager and pass it to bind, so both entry points share the same checks.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

public final class PagerBinding {
    private final LinearLayout root;
    public final Button buttonNext;
    public final LinearLayout layoutDots;
    public final ImageView imageLogo;
    public final ImageView imageAction;
    public final RecyclerView recyclerList;
    public final ViewPager pager;

    /**
     * Parameter order differs from field declaration order. Arguments must be passed by position
     * as bind does: button, logo image, pager, dots layout, list, action image. Swapping two of
     * the ImageView arguments would still compile.
     */
    private PagerBinding(LinearLayout root, Button buttonNext, ImageView imageLogo, ViewPager pager, LinearLayout layoutDots, RecyclerView recyclerList, ImageView imageAction) {
        this.root = root;
        this.buttonNext = buttonNext;
        this.imageLogo = imageLogo;
        this.pager = pager;
        this.layoutDots = layoutDots;
        this.recyclerList = recyclerList;
        this.imageAction = imageAction;
    }

    /**
     * Each lookup reassigns id before searching, so a null result falls through to report that id.
     * For example, if layoutDots is absent, id is ViewIds.layoutDots and the exception names that
     * resource. The root cast to LinearLayout happens only after all six children are found.
     */
    public static PagerBinding bind(View view) {
        int id = ViewIds.buttonNext;
        Button buttonNext = (Button) ViewBindings.findChildViewById(view, id);
        if (buttonNext != null) {
            id = ViewIds.imageLogo;
            ImageView imageLogo = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageLogo != null) {
                id = ViewIds.pager;
                ViewPager pager = (ViewPager) ViewBindings.findChildViewById(view, id);
                if (pager != null) {
                    id = ViewIds.layoutDots;
                    LinearLayout layoutDots = (LinearLayout) ViewBindings.findChildViewById(view, id);
                    if (layoutDots != null) {
                        id = ViewIds.recyclerList;
                        RecyclerView recyclerList = (RecyclerView) ViewBindings.findChildViewById(view, id);
                        if (recyclerList != null) {
                            id = ViewIds.imageAction;
                            ImageView imageAction = (ImageView) ViewBindings.findChildViewById(view, id);
                            if (imageAction != null) {
                                return new PagerBinding((LinearLayout) view, buttonNext, imageLogo, pager, layoutDots, recyclerList, imageAction);
                            }
                        }
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static PagerBinding inflate(LayoutInflater inflater) {
        // With a null parent the inflater has no container to build layout params for, so layout
        // attributes on the XML root are not applied.
        return inflate(inflater, null, false);
    }

    public static PagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater's own attach option is not used, because with it inflate would return the
        // parent rather than the layout's root. Adding by hand keeps bind working on the inflated
        // root. A true attachToParent needs a non-null parent.
        View view = inflater.inflate(LayoutIds.pager, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRoot() {
        return root;
    }
}
