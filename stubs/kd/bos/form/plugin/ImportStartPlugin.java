// Stand-in for the host platform's import start form plugin (kd.bos), written from its callers.
package kd.bos.form.plugin;

import kd.bos.form.control.events.UploadListener;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
}
