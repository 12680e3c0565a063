// Stand-in for the HighLight guide library (zhy.com.highlight), which no Maven repository serves.
package zhy.com.highlight.interfaces;

/**
 * Callbacks of a HighLight guide.
 */
public interface HighLightInterface {

    /**
     * Hears a tap on the guide.
     */
    interface OnClickCallback {
        void onClick();
    }
}
