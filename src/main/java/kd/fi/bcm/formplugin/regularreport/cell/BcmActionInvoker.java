/*
 * Sends a batch of actions to a dynamic form page through the platform's FormService
 * "batchInvokeAction" service, then passes any actions it returns to that page's client. A caller
 * binds an instance to a parent view with getInstance and then calls innerBatInvoke with the
 * target page id and a params string. Every failure after the blank-id check is logged and
 * rethrown as one generic localized "operation failed" business exception.
 */
package kd.fi.bcm.formplugin.regularreport.cell;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.DispatchServiceHelper;
import kd.fi.bcm.common.json.JSONObject;

/**
 * @description: 调用动态表单action工具类
 *
 */
public class BcmActionInvoker {

	private static final Log logger = LogFactory.getLog(BcmActionInvoker.class);

	/**
	 * 动态表单视图
	 */
	private IFormView invokeView;

	public static BcmActionInvoker getInstance(IFormView invokeView) {
		return new BcmActionInvoker(invokeView);
	}
	private BcmActionInvoker(IFormView invokeView) {
		this.invokeView = invokeView;
	}

	/**
	 * A blank page id is rejected before the try block, so that exception keeps its own message
	 * rather than the generic one.
	 */
	public void innerBatInvoke(String invokePageId, String params) throws KDBizException {

		if (StringUtils.isBlank(invokePageId)) {
			String msg = String.format("invoke inner bat check, pageId is blank. pageId: %s", invokePageId);
			logger.error(msg);
			throw new KDBizException(msg);
		}
		try {
			logger.info("invoke inner bat, params：{}", params);
			String result = (String) DispatchServiceHelper.invokeBOSService("FormService", "batchInvokeAction",
					new Object[] { invokePageId, params });
			logger.info("invoke inner bat, result：{}", result);

			//local call
			AbstractFormView subView = (AbstractFormView) invokeView.getView(invokePageId);
			// The service result is read as a list of action maps. The actions are forwarded only
			// when the list is non-empty and the page id resolves to a view under the invoking
			// view.
			List<Map<String, Object>> acts = JSONObject.parseObject(result,
					new TypeReference<List<Map<String, Object>>>() { }, new Feature[0]);
			if (!acts.isEmpty() && subView != null) {
				Map<String, Object> arg = new HashMap(3);
				arg.put("pageId", invokePageId);
				arg.put("actions", acts);
				// The actions are wrapped with the page id under "sendDynamicFormAction" on the
				// sub-view's client proxy, and then sendFormAction is called for that sub-view.
				subView.getClientProxy().addAction("sendDynamicFormAction", arg);
				invokeView.sendFormAction(subView);
			}

			return;
		} catch (Exception e) {
			String errMsg = ResManager.loadKDString("操作失败。", "BcmActionInvoker_0",
					"fi-bcm-formplugin", new Object[0]);
			logger.error(String.format("invoke inner bat fail, params:%s, errMsg:%s", params, e));
			throw new KDBizException(errMsg);
		}
	}

}
