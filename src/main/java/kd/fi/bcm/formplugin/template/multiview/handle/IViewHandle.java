package kd.fi.bcm.formplugin.template.multiview.handle;

import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * One view of the template designer (style, member, ...): shows the designer's spreadsheet in
 * that view's way.
 */
public interface IViewHandle {

    void handleView(AbstractTemplateBasePlugin plugin, String spreadKey);
}
