// Stand-in for the host platform's standard F7 list plugin (kd.bos), written from its callers.
package kd.bos.form.plugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public class StandardF7FormPlugin extends AbstractListPlugin {
}
