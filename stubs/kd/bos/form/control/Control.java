// Stand-in for the host platform API (kd.bos): a control of a form (button, toolbar, panel, field ...).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {
    private final String key;
    private final IFormView view;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();
    private final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    private boolean flagged;

    /** a tab flagged for the user's attention */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(AbstractFormPlugin plugin) {
        clickListeners.add(plugin);
    }

    public List<AbstractFormPlugin> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(AbstractFormPlugin plugin) {
        itemClickListeners.add(plugin);
    }

    public List<AbstractFormPlugin> getItemClickListeners() {
        return itemClickListeners;
    }
}
