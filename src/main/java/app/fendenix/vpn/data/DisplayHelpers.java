/*
 * Thin static wrappers around platform calls: they set a window's display-cutout mode and create
 * request builders for text classification and text selection. Each builder wrapper passes its
 * arguments unchanged to the framework constructor, and three methods have empty bodies.
 */
package app.fendenix.vpn.data;

import android.view.WindowManager;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationContext;
import android.view.textclassifier.TextSelection;

public abstract class DisplayHelpers {
    public static void noOp() {
    }
    /**
     * LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS is a constant added in API 30.
     */
    public static void setCutoutModeAlways(WindowManager.LayoutParams layoutParams) {
        // Replaces whatever cutout mode was previously stored in these params.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
    public static void doNothing() {
    }
    public static TextClassification.Request.Builder newTextClassificationRequestBuilder(CharSequence charSequence, int startIndex, int endIndex) {
        return new TextClassification.Request.Builder(charSequence, startIndex, endIndex);
    }
    public static android.view.textclassifier.TextClassificationContext.Builder newTextClassificationContextBuilder(String packageName, String widgetType) {
        return new TextClassificationContext.Builder(packageName, widgetType);
    }
    public static android.view.textclassifier.TextSelection.Request.Builder newTextSelectionRequestBuilder(CharSequence charSequence, int startIndex, int endIndex) {
        return new TextSelection.Request.Builder(charSequence, startIndex, endIndex);
    }
    public static void ignore() {
    }
    /**
     * LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES is available from API 28.
     */
    public static void setCutoutModeShortEdges(WindowManager.LayoutParams layoutParams) {
        // Replaces whatever cutout mode was previously stored in these params.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
