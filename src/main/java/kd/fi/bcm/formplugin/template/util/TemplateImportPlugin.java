package kd.fi.bcm.formplugin.template.util;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The template import dialog. Its callers in the tree only name it as the logger category of the import dialogs,
 * so it adds nothing to the base form plugin.
 */
public class TemplateImportPlugin extends AbstractBaseFormPlugin {
}
