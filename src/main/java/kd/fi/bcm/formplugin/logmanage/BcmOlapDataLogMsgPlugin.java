/*
 * Extends the OLAP data-log message form with a link to the business rule that produced the
 * change. On page creation the "detail" control is disabled and the "biznum" label hidden before
 * the base class fills the form. buildExtendInfo converts the hex trace id to a numeric id, looks
 * up the rule text for the current model from it, and only when text is found appends the first
 * trace record's extra info, shows the label and caches the text under "biznum". Clicking the
 * label opens rule editing for the model.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.formplugin.log.OlapDataLogMsgPlugin;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.formplugin.olap.OlapOpTraceUtil;

public class BcmOlapDataLogMsgPlugin extends OlapDataLogMsgPlugin {
    public static final String BIZ_NUM = "biznum";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BIZ_NUM});
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setEnable(Boolean.FALSE, new String[]{"detail"});
        // Hidden here so the label only becomes visible when buildExtendInfo finds a rule.
        getView().setVisible(Boolean.FALSE, new String[]{BIZ_NUM});
        super.afterCreateNewData(e);
    }
    
	protected String buildExtendInfo(DynamicObjectCollection doc) {
		StringBuilder sb = new StringBuilder();
		// The stored trace id is hex; it is turned into a decimal string before the rule id is
		// taken from it.
		String olaptraceid = String.valueOf(TraceIdUtil.hexToId(getTraceid()));
		String  rmsg= OlapOpTraceUtil.queryRule(getModelId(), OlapComTraceUtil.subRuleIdFromOlap(olaptraceid));
    	if(StringUtils.isNotEmpty(rmsg)) {
    		DynamicObjectCollection objects = BcmTraceOpLogService.getInstance().queryTraceOpLogByTraceid(getTraceid());
            // Only the first returned record is used; with rule text "R1" and extinfo "x" the
            // result is "R1#x#".
            if (!objects.isEmpty()&&StringUtils.isNotEmpty(objects.get(0).getString("extinfo"))) {
                rmsg =rmsg + "#"+objects.get(0).getString("extinfo")+"#" ;
            }
			 sb.append( ResManager.loadKDString("执行的规则编码：", "OlapOpTraceUtil_5","fi-bcm-formplugin", new Object[0]))
			 .append(rmsg);
			getView().setVisible(Boolean.TRUE, new String[]{BIZ_NUM});
			Label label = this.getControl(BIZ_NUM);
			label.setText(ResManager.loadKDString("跳转规则界面","OlapOpTraceUtil_6","fi-bcm-formplugin", new Object[0]));
			IPageCache pageCache = this.getPageCache();
			// The combined rule text is kept in the page cache under the same key as the label.
			pageCache.put(BIZ_NUM, rmsg); 
    	}
		// Empty string when no rule text was found, so no extra info is added.
		return sb.toString();
	}
    
	protected TraceOpLogService getTraceOpLogService() {
		// Trace records come from the BCM service, the same one buildExtendInfo queries directly.
		return BcmTraceOpLogService.getInstance();
	}
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
       // Any other control key only gets the base class handling.
       if(key.equals(BIZ_NUM)) {
    	   BizRuleUtil.editBizRule(this,getModelId());
       }
    }
    
}
