// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

/**
 * How a form opens; a new tab unless told otherwise.
 */
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    /** The show type. */
    public ShowType getShowType() {
        return showType;
    }

    /** Sets the show type. */
    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
