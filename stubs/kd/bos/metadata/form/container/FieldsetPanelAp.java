// Stand-in for the host platform's field set panel design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp<Container> {
}
