// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What to open: form id, caption, parent page, custom parameters and open style; the page id is made here.
 */
public class FormShowParameter {
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private String caption;
    private String parentPageId;

    /** The form id. */
    public String getFormId() {
        return formId;
    }

    /** Sets the form id. */
    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The caption. */
    public String getCaption() {
        return caption;
    }

    /** Sets the caption. */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The page id of the view that opened this one. */
    public String getParentPageId() {
        return parentPageId;
    }

    /** Sets the parent page id. */
    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The page id of the form opened with this parameter. */
    public String getPageId() {
        return pageId;
    }

    /** The custom parameters (live map). */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Sets a custom parameter. */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The open style. */
    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
