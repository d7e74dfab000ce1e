// Stand-in for the host platform's list grid (kd.bos), written from its callers.
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {
}
