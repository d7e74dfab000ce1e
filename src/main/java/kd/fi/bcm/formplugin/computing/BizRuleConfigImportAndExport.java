/*
 * Holds one configuration rule as a plain bean and turns it into export JSON. toString builds a
 * JSON text by hand. The string fields go through escape, the three nested lists are written by
 * their own toString, and Exps is rewritten on its own. That text is then parsed with
 * JSONObjectUtil.parseObjectOrder and written again with fastjson's PrettyFormat. A text that does
 * not parse ends as a KDBizException naming the rule's LogicCode.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.json.JSONObjectUtil;

public class BizRuleConfigImportAndExport {

    private String LogicCode;
    private String LogicName;
    private String LogicType;
    private String LogicTag;
    /**
     * Condition, Include and Except must be non-null before toString is called; an empty list is
     * written as [].
     */
    private List<ConfigCondition> Condition;
    private List<ConfigInclude> Include;
    private List<ConfigExcept> Except;
    /**
     * Exps is the one string field not passed through escape; toString rewrites it by itself and
     * needs it non-null.
     */
    private String Exps;
    private String CopySource;

    /**
     * One condition row of the rule; its toString yields a JSON object with seven string members
     * in a fixed order, which becomes one element of the Condition array.
     */
    public static class ConfigCondition {
        private String Conn;
        private String Dim;
        private String Type;
        private String Method;
        private String Value;
        private String Values;
        private String Prior;

        public String getConn() {
            return Conn;
        }

        public void setConn(String conn) {
            Conn = conn;
        }

        public String getDim() {
            return Dim;
        }

        public void setDim(String dim) {
            Dim = dim;
        }

        public String getType() {
            return Type;
        }

        public void setType(String type) {
            Type = type;
        }

        public String getMethod() {
            return Method;
        }

        public void setMethod(String method) {
            Method = method;
        }

        public String getValue() {
            return Value;
        }

        public void setValue(String value) {
            Value = value;
        }

        public String getValues() {
            return Values;
        }

        public void setValues(String values) {
            Values = values;
        }

        public String getPrior() {
            return Prior;
        }

        public void setPrior(String prior) {
            Prior = prior;
        }

        @Override
        public String toString() {
            StringBuilder ss = new StringBuilder();
            ss.append("{");
            // Every value is wrapped in quotes and escaped, so a null field becomes the string "null".
            ss.append("\"Conn\":").append("\"").append(escape(Conn)).append("\",");
            ss.append("\"Dim\":").append("\"").append(escape(Dim)).append("\",");
            ss.append("\"Type\":").append("\"").append(escape(Type)).append("\",");
            ss.append("\"Method\":").append("\"").append(escape(Method)).append("\",");
            ss.append("\"Value\":").append("\"").append(escape(Value)).append("\",");
            ss.append("\"Values\":").append("\"").append(escape(Values)).append("\",");
            ss.append("\"Prior\":").append("\"").append(escape(Prior)).append("\"");
            ss.append("}");
            return ss.toString();
        }
    }

    /**
     * One included dimension member; its toString emits Dim then Member as JSON strings and
     * becomes one element of the Include array.
     */
    public static class ConfigInclude {

        private String Member;
        private String Dim;

        public String getMember() {
            return Member;
        }

        public void setMember(String member) {
            Member = member;
        }

        public String getDim() {
            return Dim;
        }

        public void setDim(String dim) {
            Dim = dim;
        }

        @Override
        public String toString() {
            StringBuilder ss = new StringBuilder();
            ss.append("{");
            // Same quoting rule as ConfigCondition: null becomes the string "null", and values are
            // escaped.
            ss.append("\"Dim\":").append("\"").append(escape(Dim)).append("\",");
            ss.append("\"Member\":").append("\"").append(escape(Member)).append("\"");
            ss.append("}");
            return ss.toString();
        }

    }

    /**
     * Same two fields and the same output as ConfigInclude, written under the Except key instead
     * of Include.
     */
    public static class ConfigExcept {

        private String Member;
        private String Dim;

        public String getMember() {
            return Member;
        }

        public void setMember(String member) {
            Member = member;
        }

        public String getDim() {
            return Dim;
        }

        public void setDim(String dim) {
            Dim = dim;
        }

        @Override
        public String toString() {
            StringBuilder ss = new StringBuilder();
            ss.append("{");
            ss.append("\"Dim\":").append("\"").append(escape(Dim)).append("\",");
            ss.append("\"Member\":").append("\"").append(escape(Member)).append("\"");
            ss.append("}");
            return ss.toString();
        }
    }

    public String getLogicCode() {

        return LogicCode;
    }

    public void setLogicCode(String logicCode) {

        LogicCode = logicCode;
    }

    public String getLogicName() {

        return LogicName;
    }

    public void setLogicName(String logicName) {

        LogicName = logicName;
    }

    public String getLogicTag() {

        return LogicTag;
    }

    public void setLogicTag(String logicTag) {

        LogicTag = logicTag;
    }

    public String getExps() {

        return Exps;
    }

    public void setExps(String exps) {

        Exps = exps;
    }

    public List<ConfigCondition> getCondition() {

        return Condition;
    }

    public void setCondition(List<ConfigCondition> condition) {

        Condition = condition;
    }

    public List<ConfigInclude> getInclude() {

        return Include;
    }

    public void setInclude(List<ConfigInclude> include) {

        Include = include;
    }

    public List<ConfigExcept> getExcept() {

        return Except;
    }

    public void setExcept(List<ConfigExcept> except) {

        Except = except;
    }

    public String getLogicType() {

        return LogicType;
    }

    public void setLogicType(String logicType) {

        LogicType = logicType;
    }

    public String getCopySource() {

        return CopySource;
    }

    public void setCopySource(String copySource) {
        CopySource = copySource;
    }

    /**
     * The text as it stands between the quotes of a JSON string: quotes, backslashes and control
     * characters escaped as fastjson writes them; null gives "null".
     */
    private static String escape(String text) {
        // Example: for text a"b fastjson returns "a\"b" with its surrounding quotes, and the
        // substring drops the first and last character to leave a\"b.
        String json = JSON.toJSONString(String.valueOf(text));
        return json.substring(1, json.length() - 1);
    }

    @Override
    public String toString() {
        StringBuilder ss = new StringBuilder();
        ss.append("{");
        // The four header fields and CopySource are escaped, so a quote or backslash in a rule
        // name or code cannot break the hand-built text.
        ss.append("\"").append("LogicCode").append("\"").append(":\"").append(escape(LogicCode)).append("\",");
        ss.append("\"").append("LogicName").append("\"").append(":\"").append(escape(LogicName)).append("\",");
        ss.append("\"").append("LogicType").append("\"").append(":\"").append(escape(LogicType)).append("\",");
        ss.append("\"").append("LogicTag").append("\"").append(":\"").append(escape(LogicTag)).append("\",");
        // A standard list's toString gives "[" plus the elements joined by ", " plus "]", each
        // element by its own toString, which is valid JSON array text; a null list throws
        // NullPointerException here, outside the try, so it never reaches the KDBizException path.
        ss.append("\"").append("Condition").append("\"").append(":").append(Condition.toString()).append(",");
        ss.append("\"").append("Include").append("\"").append(":").append(Include.toString()).append(",");
        ss.append("\"").append("Except").append("\"").append(":").append(Except.toString()).append(",");
        // 此处去除Exps字段中的双引号，避免导出导入脚本时， 产生解析问题
        String newExps = Exps.replace("\\", "\\\\").replaceAll("\"","'");
        ss.append("\"").append("Exps").append("\"").append(":\"").append(newExps).append("\"").append(",");
        ss.append("\"").append("CopySource").append("\"").append(":").append("\"").append(escape(CopySource)).append("\"}");
        try{
            // Any text that fails to parse ends in the catch and is reported with the rule's
            // LogicCode.
            JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(ss.toString());
            // Parsing and writing again turns the single-line text into indented JSON;
            // WriteMapNullValue keeps any member whose value is null.
            return JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat);
        }catch (Exception e){
            // The localized message has one %s, filled with LogicCode.
            throw new KDBizException(String.format(ResManager.loadKDString("配置类规则%s转Json格式失败。","BizRuleConfigImportAndExport_0",
                    "fi-bcm-formplugin", new Object[0]),LogicCode));
        }
    }
}
