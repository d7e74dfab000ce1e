package kd.fi.bcm.business.websocket;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.form.IFormView;

/**
 * A command that a page's web-socket control hands to the page: its message type ("onConnect",
 * "onClose" or a message), its data and the service that consumes a message. It travels as
 * JSON text; the page it arrived at is kept beside it and not sent on.
 */
public class BcmWebSocketCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String wsMsgType;

    private Object data;

    private Consumer consumer;

    private transient IFormView wsView;

    /**
     * The service that consumes a message: cloud, app, service name and method.
     */
    public static class Consumer implements Serializable {

        private static final long serialVersionUID = 1L;

        private String cloudId;
        private String appid;
        private String serviceName;
        private String method;

        public String getCloudId() {
            return cloudId;
        }

        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
        }

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }
    }

    /**
     * The command written in the text, null when the text is not a JSON command.
     */
    public static BcmWebSocketCommand deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(text, BcmWebSocketCommand.class);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The command as UTF-8 JSON, as a consuming service reads it.
     */
    public byte[] toByteSerialized() {
        return JSON.toJSONString(this).getBytes(StandardCharsets.UTF_8);
    }

    public String getWsMsgType() {
        return wsMsgType;
    }

    public void setWsMsgType(String wsMsgType) {
        this.wsMsgType = wsMsgType;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    @JSONField(serialize = false, deserialize = false)
    public IFormView getWsView() {
        return wsView;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setWsView(IFormView wsView) {
        this.wsView = wsView;
    }
}
