/*
 * Copies each layout view id out of the generated R class into a plain constant, so the view
 * bindings and tests can look views up through one named table. The values are read once, when the
 * class initializes, and are the same ints the inflated layouts carry. The class only holds
 * constants; nothing here checks that a given layout contains a given id.
 */
package res;

import com.example.flutterapp.R;

/**
 * View ids of the scan layouts, as the bindings in app.binding look them up.
 */
public final class ViewIds {
    /**
     * Never instantiated; only the constants are used.
     */
    private ViewIds() {
    }

    /**
     * Each constant keeps the R name unchanged. A view renamed in a layout must be renamed here
     * too, or this line stops compiling.
     */
    public static final int buttonConfirm = R.id.buttonConfirm;
    public static final int buttonNext = R.id.buttonNext;
    public static final int buttonRetry = R.id.buttonRetry;
    public static final int cameraContainer = R.id.cameraContainer;
    public static final int frameOverlay = R.id.frameOverlay;
    public static final int gifGuide = R.id.gifGuide;
    public static final int gifPreview = R.id.gifPreview;
    public static final int gifResult = R.id.gifResult;
    public static final int imageAction = R.id.imageAction;
    public static final int imageBack = R.id.imageBack;
    public static final int imageCapture = R.id.imageCapture;
    public static final int imageClose = R.id.imageClose;
    public static final int imageDone = R.id.imageDone;
    public static final int imageFlash = R.id.imageFlash;
    public static final int imageGallery = R.id.imageGallery;
    public static final int imageHint = R.id.imageHint;
    public static final int imageIcon = R.id.imageIcon;
    public static final int imageLogo = R.id.imageLogo;
    public static final int imageResult = R.id.imageResult;
    public static final int imageScan = R.id.imageScan;
    public static final int imageSwitch = R.id.imageSwitch;
    public static final int imageTip = R.id.imageTip;
    public static final int imageTorch = R.id.imageTorch;
    public static final int layoutActions = R.id.layoutActions;
    public static final int layoutDots = R.id.layoutDots;
    public static final int loadingContainer = R.id.loadingContainer;
    public static final int loadingProgress = R.id.loadingProgress;
    public static final int overlayContainer = R.id.overlayContainer;
    public static final int pager = R.id.pager;
    public static final int panelBottom = R.id.panelBottom;
    public static final int panelTop = R.id.panelTop;
    public static final int previewProgress = R.id.previewProgress;
    public static final int previewView = R.id.previewView;
    public static final int recyclerList = R.id.recyclerList;
    public static final int textCount = R.id.textCount;
    public static final int textPrimary = R.id.textPrimary;
    public static final int textResult1 = R.id.textResult1;
    public static final int textResult2 = R.id.textResult2;
    public static final int textResult3 = R.id.textResult3;
    public static final int textResult4 = R.id.textResult4;
    /**
     * Looked up by the binding test, which removes this view from the title layout to check the
     * missing-view error.
     */
    public static final int textSecondary = R.id.textSecondary;
    public static final int textStatus = R.id.textStatus;
    public static final int textTip = R.id.textTip;
    public static final int textTitle = R.id.textTitle;
}
