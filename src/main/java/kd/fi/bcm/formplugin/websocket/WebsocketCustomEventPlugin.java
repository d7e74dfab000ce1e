/*
 * Connects this form to a websocket channel and turns incoming websocket commands into client
 * actions. Once data is bound, it puts identification data into the custom control
 * "bcmapphomewebsocket". That data is an identify type built from the account, tenant, user, the
 * app message type and the user space key, plus the tenant id and a generated global id. When the
 * control raises a custom event, the payload is deserialized into a command and routed by its
 * message type. Only the message branch calls a business service, and a non-empty action list it
 * returns is sent back to the client for the command's page.
 */
package kd.fi.bcm.formplugin.websocket;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class WebsocketCustomEventPlugin extends AbstractBaseFormPlugin {
    private final Log logger = LogFactory.getLog(WebsocketCustomEventPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the base binding so the control's identification data is set on every bind of
        // this form.
        initWebsocket();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            // A payload that cannot be deserialized gives null, which is logged and ends handling
            // without any client action.
            BcmWebSocketCommand webSocketOrder = BcmWebSocketCommand.deSerializedBytes(e.getEventArgs());
            if (webSocketOrder == null) {
                logger.error("参数解析失败，请检查是否为json格式,数据为:");
                return;
            }
            consumerBcmWebSocketCommand(webSocketOrder);
        } catch (Throwable t) {
            logger.error("bcm--ws链接消费失败，原因为 ： ", t);
        }
    }

    //initialize identification details
    public void initWebsocket() {
        this.getCustomControl().setData(getCustomParmMap());
    }

    public void consumerBcmWebSocketCommand(BcmWebSocketCommand webSocketOrder) {
        // The view is attached first because the later pageId lookup reads it back from the
        // command.
        webSocketOrder.setWsView(this.getView());
        List<Object> actionList = null;
        // Types are matched ignoring case, and any other type, null included, falls through to
        // onMessage.
        if ("onClose".equalsIgnoreCase(webSocketOrder.getWsMsgType())) {
            actionList = this.onClose(webSocketOrder);
        } else if ("onConnect".equalsIgnoreCase(webSocketOrder.getWsMsgType())) {
            actionList = this.onConnect(webSocketOrder);
        } else {
            actionList = this.onMessage(webSocketOrder);
        }
        // onClose and onConnect return null, so only onMessage can produce actions that get sent.
        if (!CollectionUtil.isEmpty(actionList)) {
            ((AbstractFormView) this.getView()).getClientProxy().addAction("sendDynamicFormAction", MapInitHelper.ofMap("pageId", webSocketOrder.getWsView().getPageId(), "actions", actionList));
        }
    }

    protected Map<String, Object> getCustomParmMap() {
        String accountId = RequestContext.getOrCreate().getAccountId();
        String tenantId = RequestContext.getOrCreate().getTenantId();
        String userId = RequestContext.getOrCreate().getUserId();
        // The identify type combines the values returned by getApplyWSMsgType and getUserSpceKey,
        // so overriding either one changes how the connection is identified.
        return MapInitHelper.ofMap("identifytype", BcmWebSocketManger.buildWSIdentifytype(getApplyWSMsgType(), accountId, tenantId, userId, this.getUserSpceKey()),
                "tenantId", RequestContext.getOrCreate().getTenantId(),
                "pkId", GlobalIdUtil.genGlobalLongId());
    }

    protected String getUserSpceKey() {
        // The default empty space key is meant to be overridden by subclasses that need a narrower
        // identity.
        return "";
    }

    protected String getApplyWSMsgType() {
        // "CONSOLE" is the default message type that subclasses may override.
        return "CONSOLE";
    }

    private List<Object> onConnect(BcmWebSocketCommand webSocketOrder) {
        return null;
    }

    private List<Object> onMessage(BcmWebSocketCommand webSocketOrder) {
        // The consumer on the command names the cloud, app, service and method, and the command is
        // passed back in serialized form as the only argument.
        return (List<Object>) DispatchServiceHelper.invokeBizService(webSocketOrder.getConsumer().getCloudId(),
                webSocketOrder.getConsumer().getAppid(),
                webSocketOrder.getConsumer().getServiceName(),
                webSocketOrder.getConsumer().getMethod(),
                new Object[]{webSocketOrder.toByteSerialized()});
    }

    private List<Object> onClose(BcmWebSocketCommand webSocketOrder) {
        return null;
    }

    public CustomControl getCustomControl() {
        return (CustomControl) this.getControl("bcmapphomewebsocket");
    }
}
