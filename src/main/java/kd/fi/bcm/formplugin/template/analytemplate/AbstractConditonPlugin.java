/*
 * Base for the analysis-template condition dialogs. It reads the float-area setup that the parent
 * page passes as custom parameters and fills the display-position combo with that area's rows or
 * columns. It also guards closing through page-cache flags: "ischange" marks unsaved edits, and
 * beforeClosed asks for confirmation unless a "save" or "close" flag is already present.
 * Confirming sets the "close" flag and closes again, so the second pass through beforeClosed no
 * longer stops it. Serialized fields and float areas arrive as strings and are rebuilt with
 * deSerializedBytes.
 */
package kd.fi.bcm.formplugin.template.analytemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply the OK handling; the constants are entry, field and panel keys shared with
 * them.
 */
public abstract class AbstractConditonPlugin extends AbstractBaseFormPlugin {

    protected static final String CONDITION_FIELD  = "condition";
    protected static final String COMBO_FIELD = "combofield";
    protected static final String TEXT_FIELD = "textfield";
    protected static final String BTN_OK = "btnok";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String NUMBER = "number";
    protected static final String NAME = "name";
    protected static final String COMMON_PANEL = "commonpanel";
    protected static final String ROW_PANEL = "rowpanel";
    protected static final String COL_PANEL = "colpanel";
    protected static final String CLOSE = "close";
    protected static final String SAVE = "save";

    protected static final String ISFLOAT = "isfloat";
    protected static final String SHOWPOS = "showpos";
    protected static final String SHOWSEQ = "showseq";
    protected static final String ISRETURN = "isreturn";
    protected static final String SHOWNAME = "showname";
    
    /**
     * Paired with RIGHT_BRACKET to check a between-range text: the first character must be one of
     * these and the last one of the closing ones, so "[1,10)" passes and "{1,10}" does not.
     */
    protected static final List<String> LEFT_BRACKET = Arrays.asList("(","[");
    protected static final List<String> RIGHT_BRACKET = Arrays.asList(")","]");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered here, so a subclass's click handler is reached from
        // that button.
        addClickListeners(BTN_OK);
    }
    
    /**
     * 初始化浮动文本维度行位置
     */
    protected void initShowPos() {
        
        AnalyFloatAreaInfo floatArea = getAnalyFloatArea();
        List<String> list = new ArrayList<String>(10);
        // A horizontal float area lists its rows, otherwise its columns; the choice comes from
        // isDirect_H, which reads the "floattype" parameter.
        if (isDirect_H()) {
            list = (List) SpreadAreaUtil.getRow(floatArea.getAreaRange());
        } else {
            list = (List) SpreadAreaUtil.getCol(floatArea.getAreaRange());
        }
        List<ComboItem> items = new ArrayList<ComboItem>(10);
        for (int i = 0; i < list.size(); i++) {
            // The combo value is the zero-based index into the list, not the row or column label:
            // with rows "5" and "6" the items show formatted labels for 5 and 6 but store "0" and
            // "1", and the saved offset later indexes back into the same list.
            ComboItem comboItem = new ComboItem(new LocaleString(buildComboShowName(list.get(i))), String.valueOf(i));
            items.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl(SHOWPOS);
        comboEdit.setComboItems(items);
        
        // When an existing field is passed in, its float flag and offset are restored; an offset
        // of -1 means no position was chosen and leaves the combo unset.
        String fieldStr = (String) this.getFormCustomParam(CONDITION_FIELD);
        if (StringUtils.isNotEmpty(fieldStr)) {
            AbstractField field = (AbstractField) deSerializedBytes(fieldStr);
            boolean isFloat = field.isFloat();
            this.getModel().setValue(ISFLOAT, isFloat ? "1" : "0");
            if (isFloat) {
                int offset = field.getOffset();
                if (offset != -1) {
                    this.getModel().setValue(SHOWPOS, Integer.valueOf(field.getOffset()));
                }
            } 
            else {
                // A non-float field keeps the position combo disabled.
                this.getView().setEnable(Boolean.valueOf(false), new String[] { SHOWPOS });
            }
        }
    }

    

    /**
     * Formats a position with the localized row or column word using the "第%1$s%2$s" pattern for
     * the combo items; comboShowName below uses the pattern without the leading 第, for the saved
     * display text.
     */
    protected String buildComboShowName(String in) {
        String name = !isDirect_H().booleanValue() ? ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin", new Object[0]) 
                : ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin", new Object[0]);
        return String.format(ResManager.loadKDString("第%1$s%2$s", "TemplateFloatSettingPlugin_35", "fi-bcm-formplugin", new Object[0]), new Object[] { in, name });
    }

    
    protected String comboShowName(String in) {
        String name = !isDirect_H().booleanValue() ? ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin", new Object[0]) 
                : ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin", new Object[0]);
        return String.format(ResManager.loadKDString("%1$s%2$s", "TemplateFloatSettingPlugin_45", "fi-bcm-formplugin", new Object[0]), new Object[] { in, name });
    }
    
    /**
     * True means the float area runs along rows; the parameter is cast straight to Boolean.
     */
    protected Boolean isDirect_H () {
        return (Boolean) getFormCustomParam("floattype");
    }

    /**
     * A missing "isFloat" parameter counts as false.
     */
    protected boolean isFloat() {
        Boolean isFloat = (Boolean) getFormCustomParam("isFloat");
        return isFloat == null ? false : isFloat.booleanValue();
    }

    /**
     * Returns null when the "analyfloatarea" parameter is absent or empty; the callers shown read
     * its range directly.
     */
    protected AnalyFloatAreaInfo getAnalyFloatArea() {
        String str = (String) this.getFormCustomParam("analyfloatarea");
        if (StringUtils.isNotEmpty(str)) {
            return (AnalyFloatAreaInfo) deSerializedBytes(str);
        }
        return null;
    }
    
    /**
     * Same row-or-column choice as initShowPos, returning the labels without building combo items.
     */
    protected List<String> getFlaotPos() {
        
        AnalyFloatAreaInfo floatArea = getAnalyFloatArea();
        
        List<String> pos;
        if (isDirect_H()) {
            pos = (List) SpreadAreaUtil.getRow(floatArea.getAreaRange());
        } else {
            pos = (List) SpreadAreaUtil.getCol(floatArea.getAreaRange());
        }
        return pos;
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Deleting an entry row counts as a change, as property edits do in ConditionPlugin, so
        // closing afterwards asks for confirmation.
        if (StringUtil.equals(afterDoOperationEventArgs.getOperateKey(), "deleteentry")) {
            // 修改过界面
            getView().getPageCache().put("ischange", "true");
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Prompts only when nothing was saved, no confirmed close is under way and something
        // changed; cancelling the event keeps the form open until the user answers.
        if (getView().getPageCache().get(SAVE) == null && getView().getPageCache().get(CLOSE) == null && getView().getPageCache().get("ischange") != null) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否直接退出？", "TextConditionPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE, this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes to the close prompt closes; setting the "close" flag first lets beforeClosed
        // pass on this second close, while No leaves the form open.
        if (CLOSE.equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            getView().getPageCache().put("close", "close");
            getView().close();
        }
    }
}
