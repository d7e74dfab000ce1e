// Stand-in for the host platform's message carousel (kd.bos), written from its callers.
package kd.bos.ext.form.container;

import java.util.List;

import kd.bos.form.container.Container;

public class MessageCarouselContainer extends Container {
    public void setData(List<?> data) {
        show("data", standin.Shown.text(data));
    }
}
