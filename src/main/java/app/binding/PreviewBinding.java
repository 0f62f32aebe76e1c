/*
 * Binds the preview layout, whose root is a FrameLayout, to 35 public view fields: a PreviewView,
 * three GIF views, a ProgressBar, and a set of containers, panels, texts, buttons and icons. bind
 * makes 34 required child lookups in a fixed order and builds the binding only if every one
 * succeeds. The remaining field, frameResult, is not looked up; it is the root itself. The inflate
 * overloads create the view from LayoutIds.preview and pass it to bind, so both entry points share
 * the same checks and the same failure message.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

import me.vidv.vidvocrsdk.util.ValifyGifView;

/**
 * Binding of the camera preview screen.
 */
public final class PreviewBinding {
    /**
     * The inflated view cast to FrameLayout; getRoot returns it, and frameResult refers to the
     * same instance.
     */
    private final FrameLayout root;
    public final ConstraintLayout cameraContainer;
    public final ConstraintLayout overlayContainer;
    public final ConstraintLayout panelTop;
    public final ImageView imageBack;
    public final ImageView imageClose;
    public final TextView textTitle;
    public final ImageView imageIcon;
    /**
     * This field, gifGuide and gifResult are cast from their lookups in bind. A view under those
     * ids of a different type throws ClassCastException rather than the missing-view
     * NullPointerException.
     */
    public final ValifyGifView gifPreview;
    public final TextView textCount;
    public final PreviewView previewView;
    public final FrameLayout frameOverlay;
    public final TextView textStatus;
    public final ValifyGifView gifGuide;
    public final ImageView imageScan;
    /**
     * Bound from ViewIds.previewProgress, not from an id sharing the field's name, so renaming
     * either side needs the lookup in bind changed too.
     */
    public final ProgressBar progressBar;
    public final ImageView imageHint;
    public final TextView textTip;
    public final ImageView imageTip;
    public final ConstraintLayout panelBottom;
    public final Button buttonConfirm;
    /**
     * Holds the same object as root, because bind passes root for this constructor parameter
     * instead of looking up a child. Any change made through this field shows on the root.
     */
    public final FrameLayout frameResult;
    public final ImageView imageResult;
    public final ValifyGifView gifResult;
    public final TextView textResult1;
    public final TextView textResult2;
    public final TextView textResult3;
    public final TextView textResult4;
    public final Button buttonRetry;
    public final LinearLayout layoutActions;
    public final ImageView imageFlash;
    public final ImageView imageSwitch;
    public final ImageView imageGallery;
    public final ImageView imageCapture;
    public final ImageView imageTorch;
    public final ImageView imageDone;

    /**
     * Arguments arrive in bind's lookup order, not in field declaration order; the 24th parameter,
     * frameResult, receives root. Many neighbouring parameters share a type, such as the long runs
     * of ImageView and TextView. A swapped pair would compile and silently bind the wrong view, so
     * positions here and in the call in bind must stay aligned.
     */
    private PreviewBinding(FrameLayout root, ImageView imageBack, ImageView imageClose, PreviewView previewView, ConstraintLayout cameraContainer, ConstraintLayout overlayContainer, ImageView imageScan, ImageView imageFlash, ImageView imageSwitch, ImageView imageGallery, ProgressBar progressBar, ImageView imageHint, ImageView imageTorch, ImageView imageCapture, TextView textTitle, ImageView imageIcon, ValifyGifView gifPreview, TextView textCount, FrameLayout frameOverlay, TextView textStatus, ValifyGifView gifGuide, ImageView imageTip, TextView textTip, FrameLayout frameResult, Button buttonConfirm, ValifyGifView gifResult, ImageView imageResult, TextView textResult1, TextView textResult2, TextView textResult3, TextView textResult4, Button buttonRetry, ConstraintLayout panelBottom, ConstraintLayout panelTop, LinearLayout layoutActions, ImageView imageDone) {
        this.root = root;
        this.imageBack = imageBack;
        this.imageClose = imageClose;
        this.previewView = previewView;
        this.cameraContainer = cameraContainer;
        this.overlayContainer = overlayContainer;
        this.imageScan = imageScan;
        this.imageFlash = imageFlash;
        this.imageSwitch = imageSwitch;
        this.imageGallery = imageGallery;
        this.progressBar = progressBar;
        this.imageHint = imageHint;
        this.imageTorch = imageTorch;
        this.imageCapture = imageCapture;
        this.textTitle = textTitle;
        this.imageIcon = imageIcon;
        this.gifPreview = gifPreview;
        this.textCount = textCount;
        this.frameOverlay = frameOverlay;
        this.textStatus = textStatus;
        this.gifGuide = gifGuide;
        this.imageTip = imageTip;
        this.textTip = textTip;
        this.frameResult = frameResult;
        this.buttonConfirm = buttonConfirm;
        this.gifResult = gifResult;
        this.imageResult = imageResult;
        this.textResult1 = textResult1;
        this.textResult2 = textResult2;
        this.textResult3 = textResult3;
        this.textResult4 = textResult4;
        this.buttonRetry = buttonRetry;
        this.panelBottom = panelBottom;
        this.panelTop = panelTop;
        this.layoutActions = layoutActions;
        this.imageDone = imageDone;
    }

    /**
     * Each of the 34 lookups sets id just before searching, so when one returns null the code
     * falls through the nesting to the shared error path with id naming that view.
     * findChildViewById searches below the given view, not the view itself. That is why the root
     * is never looked up and is cast directly.
     */
    public static PreviewBinding bind(View view) {
        // The chain starts here and runs down to imageDone. Adding a new required view means
        // adding one more id assignment, lookup and null check inside the innermost block, plus a
        // matching constructor argument.
        int id = ViewIds.imageBack;
        ImageView imageBack = (ImageView) ViewBindings.findChildViewById(view, id);
        if (imageBack != null) {
            id = ViewIds.imageClose;
            ImageView imageClose = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageClose != null) {
                id = ViewIds.previewView;
                PreviewView previewView = (PreviewView) ViewBindings.findChildViewById(view, id);
                if (previewView != null) {
                    id = ViewIds.cameraContainer;
                    ConstraintLayout cameraContainer = (ConstraintLayout) ViewBindings.findChildViewById(view, id);
                    if (cameraContainer != null) {
                        id = ViewIds.overlayContainer;
                        ConstraintLayout overlayContainer = (ConstraintLayout) ViewBindings.findChildViewById(view, id);
                        if (overlayContainer != null) {
                            id = ViewIds.imageScan;
                            ImageView imageScan = (ImageView) ViewBindings.findChildViewById(view, id);
                            if (imageScan != null) {
                                id = ViewIds.imageFlash;
                                ImageView imageFlash = (ImageView) ViewBindings.findChildViewById(view, id);
                                if (imageFlash != null) {
                                    id = ViewIds.imageSwitch;
                                    ImageView imageSwitch = (ImageView) ViewBindings.findChildViewById(view, id);
                                    if (imageSwitch != null) {
                                        id = ViewIds.imageGallery;
                                        ImageView imageGallery = (ImageView) ViewBindings.findChildViewById(view, id);
                                        if (imageGallery != null) {
                                            // The id constant here differs from the field name,
                                            // unlike most lookups in this chain.
                                            id = ViewIds.previewProgress;
                                            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, id);
                                            if (progressBar != null) {
                                                id = ViewIds.imageHint;
                                                ImageView imageHint = (ImageView) ViewBindings.findChildViewById(view, id);
                                                if (imageHint != null) {
                                                    id = ViewIds.imageTorch;
                                                    ImageView imageTorch = (ImageView) ViewBindings.findChildViewById(view, id);
                                                    if (imageTorch != null) {
                                                        id = ViewIds.imageCapture;
                                                        ImageView imageCapture = (ImageView) ViewBindings.findChildViewById(view, id);
                                                        if (imageCapture != null) {
                                                            id = ViewIds.textTitle;
                                                            TextView textTitle = (TextView) ViewBindings.findChildViewById(view, id);
                                                            if (textTitle != null) {
                                                                id = ViewIds.imageIcon;
                                                                ImageView imageIcon = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                if (imageIcon != null) {
                                                                    // First of the three GIF view lookups. Its cast,
                                                                    // like the others, runs before the null check, so a
                                                                    // wrong type throws at once.
                                                                    id = ViewIds.gifPreview;
                                                                    ValifyGifView gifPreview = (ValifyGifView) ViewBindings.findChildViewById(view, id);
                                                                    if (gifPreview != null) {
                                                                        id = ViewIds.textCount;
                                                                        TextView textCount = (TextView) ViewBindings.findChildViewById(view, id);
                                                                        if (textCount != null) {
                                                                            id = ViewIds.frameOverlay;
                                                                            FrameLayout frameOverlay = (FrameLayout) ViewBindings.findChildViewById(view, id);
                                                                            if (frameOverlay != null) {
                                                                                id = ViewIds.textStatus;
                                                                                TextView textStatus = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                if (textStatus != null) {
                                                                                    id = ViewIds.gifGuide;
                                                                                    ValifyGifView gifGuide = (ValifyGifView) ViewBindings.findChildViewById(view, id);
                                                                                    if (gifGuide != null) {
                                                                                        id = ViewIds.imageTip;
                                                                                        ImageView imageTip = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                        if (imageTip != null) {
                                                                                            id = ViewIds.textTip;
                                                                                            TextView textTip = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                            if (textTip != null) {
                                                                                                // The root cast sits here, after the first 22
                                                                                                // lookups and before the last 12. If any of those 22
                                                                                                // children is missing, the NullPointerException
                                                                                                // comes first. Only when all 22 are found can a
                                                                                                // non-FrameLayout root throw ClassCastException,
                                                                                                // even if later views are also absent.
                                                                                                FrameLayout root = (FrameLayout) view;
                                                                                                // From here on the nested blocks are no longer
                                                                                                // indented, but each if still encloses everything
                                                                                                // below it. The 12 closing braces after the
                                                                                                // constructor call end them in reverse order.
                                                                                                id = ViewIds.buttonConfirm;
                                                                                                Button buttonConfirm = (Button) ViewBindings.findChildViewById(view, id);
                                                                                                if (buttonConfirm != null) {
                                                                                                id = ViewIds.gifResult;
                                                                                                ValifyGifView gifResult = (ValifyGifView) ViewBindings.findChildViewById(view, id);
                                                                                                if (gifResult != null) {
                                                                                                id = ViewIds.imageResult;
                                                                                                ImageView imageResult = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageResult != null) {
                                                                                                // The four result texts are looked up in numeric
                                                                                                // order. If, say, textResult3 is absent, id is
                                                                                                // ViewIds.textResult3 and textResult4 is never
                                                                                                // searched.
                                                                                                id = ViewIds.textResult1;
                                                                                                TextView textResult1 = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                                if (textResult1 != null) {
                                                                                                id = ViewIds.textResult2;
                                                                                                TextView textResult2 = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                                if (textResult2 != null) {
                                                                                                id = ViewIds.textResult3;
                                                                                                TextView textResult3 = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                                if (textResult3 != null) {
                                                                                                id = ViewIds.textResult4;
                                                                                                TextView textResult4 = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                                if (textResult4 != null) {
                                                                                                id = ViewIds.buttonRetry;
                                                                                                Button buttonRetry = (Button) ViewBindings.findChildViewById(view, id);
                                                                                                if (buttonRetry != null) {
                                                                                                // panelBottom is checked before panelTop, so when
                                                                                                // both are absent the message names panelBottom.
                                                                                                id = ViewIds.panelBottom;
                                                                                                ConstraintLayout panelBottom = (ConstraintLayout) ViewBindings.findChildViewById(view, id);
                                                                                                if (panelBottom != null) {
                                                                                                id = ViewIds.panelTop;
                                                                                                ConstraintLayout panelTop = (ConstraintLayout) ViewBindings.findChildViewById(view, id);
                                                                                                if (panelTop != null) {
                                                                                                id = ViewIds.layoutActions;
                                                                                                LinearLayout layoutActions = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                                                                if (layoutActions != null) {
                                                                                                id = ViewIds.imageDone;
                                                                                                ImageView imageDone = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageDone != null) {
                                                                                                    // This is reached only when all 34 lookups returned
                                                                                                    // non-null. root appears twice: first as the root,
                                                                                                    // then in the frameResult position.
                                                                                                    return new PreviewBinding(root, imageBack, imageClose, previewView, cameraContainer, overlayContainer, imageScan, imageFlash, imageSwitch, imageGallery, progressBar, imageHint, imageTorch, imageCapture, textTitle, imageIcon, gifPreview, textCount, frameOverlay, textStatus, gifGuide, imageTip, textTip, root, buttonConfirm, gifResult, imageResult, textResult1, textResult2, textResult3, textResult4, buttonRetry, panelBottom, panelTop, layoutActions, imageDone);
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the last id tried, which is the first one that failed. For example, if
        // every view before textStatus exists, id is ViewIds.textStatus. getResourceName turns it
        // into the package:type/entry form of the resource, and that form is appended to the
        // message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static PreviewBinding inflate(LayoutInflater inflater) {
        // With a null parent the inflater has no container to build layout params for, so layout
        // attributes on the XML root are dropped. This overload never attaches.
        return inflate(inflater, null, false);
    }

    public static PreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is still passed here so the inflater can create layout params for it.
        // Attaching is done separately so the inflated root, not the parent, reaches bind.
        // attachToParent true with a null parent throws NullPointerException at addView.
        View view = inflater.inflate(LayoutIds.preview, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Returns the same FrameLayout instance as frameResult.
     */
    public FrameLayout getRoot() {
        return root;
    }
}
