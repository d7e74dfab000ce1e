// Stand-in for the host platform's tree list plugin base (kd.bos), written from its callers.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class TemplateTreePlugin extends AbstractListPlugin {
    public void beforePackageData(BeforePackageDataEvent e) {
    }
}
