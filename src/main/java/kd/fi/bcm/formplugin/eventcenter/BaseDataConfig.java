/*
 * Groups event-center configuration entries by a base-data type string, keeping one set of
 * ConfigEntry values per type. The map behind them is created on the first accepted addEntry call,
 * so getTypeDim returns null until then, while getBaseDataType returns an empty set in that case.
 * Each ConfigEntry is an immutable holder built through one of two constructors and read through
 * getters.
 */
package kd.fi.bcm.formplugin.eventcenter;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class BaseDataConfig {
    /**
     * Maps a type key to its entries; it stays null until addEntry first accepts an entry.
     */
    private Map<String, Set<ConfigEntry>> typeDim;

    public BaseDataConfig() {
    }

    @SdkDeprecated
    public void addEntry(String type, ConfigEntry entry) {
        // An empty type or a null entry is dropped silently, and the map is not created.
        if (StringUtils.isEmpty(type) || entry == null) {
            return;
        }
        if (typeDim == null) {
            typeDim = new HashMap<>(16);
        }
        // The put is needed because a type seen for the first time gets a new set that
        // getOrDefault does not store. ConfigEntry defines no equals or hashCode, so adding two
        // equal-looking entries keeps both.
        Set<ConfigEntry> entrySet = typeDim.getOrDefault(type, new HashSet<>(10));
        entrySet.add(entry);
        typeDim.put(type, entrySet);

    }

    @SdkDeprecated
    public Map<String, Set<ConfigEntry>> getTypeDim() {
        // Returns the live map, or null if nothing was added yet.
        return typeDim;
    }

    @SdkDeprecated
    public Set<String> getBaseDataType() {
        if (typeDim == null || typeDim.isEmpty()) {
            return Sets.newHashSet();
        }
        // keySet is a view of the map, so later additions show up in a set returned earlier.
        return typeDim.keySet();
    }

    public static class ConfigEntry {


        private String type;

        private long dimension;

        private long cslscheme;
        private long entryId;

        private String member;

        private String condition;

        private Map<String, String> fieldMapping;
        private Map<String, String> memberMapping;

        @SdkDeprecated
        public ConfigEntry(String type, long dimension, long cslscheme, String member, String condition) {
            this.type = type;
            this.dimension = dimension;
            this.cslscheme = cslscheme;
            this.member = member;
            this.condition = condition;
        }

        /**
         * The five-argument constructor leaves both mappings null and entryId at 0; this one fills
         * them in.
         */
        @SdkDeprecated
        public ConfigEntry(String type, long dimension, long cslscheme, String member, String condition, Map<String, String> fieldMapping, Map<String, String> memberMapping, long entryId) {
            this(type, dimension, cslscheme, member, condition);
            this.fieldMapping = fieldMapping;
            this.memberMapping = memberMapping;
            this.entryId = entryId;
        }


        public String getType() {
            return type;
        }

        public long getDimension() {
            return dimension;
        }

        public long getCslscheme() {
            return cslscheme;
        }

        public String getMember() {
            return member;
        }

        public String getCondition() {
            return condition;
        }

        public Map<String, String> getFieldMapping() {
            return fieldMapping;
        }

        public Map<String, String> getMemberMapping() {
            return memberMapping;
        }

        public long getEntryId() {
            return entryId;
        }
    }


}
