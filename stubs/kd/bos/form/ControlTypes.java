// Stand-in for the host platform's control serializer (kd.bos): a control rebuilt from its JSON text.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.list.BillList;

public class ControlTypes {
    public static Control fromJsonString(String json) {
        JSONObject o = JSON.parseObject(json);
        String type = o.getString("type");
        Control c = "billlist".equalsIgnoreCase(type) || o.containsKey("billFormId") ? new BillList() : new Control();
        c.setKey(o.getString("key"));
        if (c instanceof BillList) {
            ((BillList) c).setBillFormId(o.getString("billFormId"));
        }
        return c;
    }
}
