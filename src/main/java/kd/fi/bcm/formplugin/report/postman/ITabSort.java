/*
 * Contract for objects that name the tabs of a multi-tab report view and say whether tabs are
 * ordered by entity or by template; each tab is described by a pair of keys. SortEnum gives each
 * mode an entity number, which AbstractReportPostman reads in getFormEntityNumber. The interface
 * extends Serializable, so every implementation can be carried in serialized state.
 */
package kd.fi.bcm.formplugin.report.postman;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 返回TabKey
 *
 */
public interface ITabSort extends Serializable {

    /**
     * 多页签key.
     */
    String getTabKey(Pair<Object, Object> pairs);

    /**
     *@Deprecated
     * 多页签排序形式
     */

    @SdkDeprecated public SortEnum getTabSort();

    /**
     *@Deprecated
     * 获取多页签entityPK
     */

    @SdkDeprecated Object getEntityPK(Pair<Object, Object> pairs);

    /**
     *@Deprecated
     * 获取多页签templatePK
     */
    @SdkDeprecated Object getTemplatePK(Pair<Object, Object> pairs);

    /**
     * Each mode holds a fixed entity number that is set through the constructor and read through
     * getEntityNumber.
     */
    enum SortEnum {
        /**
         * 按实体排序
         */
        SORT_ENT("bcm_entitymembertree"),
        /**
         * 模版排序
         */
        SORT_TEMPLATE("bcm_templateentity");

        @JsonProperty
        private String entityNumber;

        @SdkDeprecated
        public String getEntityNumber() {
            return this.entityNumber;
        }

        SortEnum(String entityNumber) {
            this.entityNumber = entityNumber;
        }
    }
}
