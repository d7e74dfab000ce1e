/*
 * Drives a small note dialog: a note passed in as a custom parameter is shown, and OK returns the
 * note to the parent and closes the dialog. An empty note is refused only when the caption equals
 * the localised force-pass caption, so under any other caption the note is optional.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * description: 强制通过备注编辑界面
 */
public class CheckUpChkPassNotePlugin extends AbstractBaseFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String NOTE = "note";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(BTN_OK);//添加单击事件
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();//获取触发事件的控件标识
        if (BTN_OK.equals(key)) {
            String note= this.getModel().getValue(NOTE).toString();
            String caption = ResManager.loadKDString("强制通过", "CheckUpChkReportPlugin_17", "fi-bcm-formplugin", new Object[0]);
            // The caption comparison ties the required-note rule to the force-pass title. An empty
            // note under another caption is returned as it is.
            if(StringUtils.isEmpty(note)&&caption.equals(this.getView().getFormShowParameter().getCaption())){
                this.getView().showTipNotification(ResManager.loadKDString("请输入批注。", "CheckUpChkPassNotePlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.returnDataToParent(note);//关闭界面时，传递值到父界面
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A note entered earlier is passed in under the note key and shown for editing.
        if(this.getView().getFormShowParameter().getCustomParam("note")!=null){
            this.getModel().setValue("note",this.getView().getFormShowParameter().getCustomParam("note"));
        }
    }




}
