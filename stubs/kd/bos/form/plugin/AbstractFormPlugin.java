// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/**
 * Base of form plug-ins: reaches the view, model and page cache; the events do nothing (IFormPlugin).
 */
public class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    /** Attaches the plug-in to its view. */
    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    /** The view. */
    public IFormView getView() {
        return view;
    }

    /** The view's model. */
    public IDataModel getModel() {
        return view.getModel();
    }

    /** The view's page cache. */
    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** The view's control of that key, or null. */
    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }
}
