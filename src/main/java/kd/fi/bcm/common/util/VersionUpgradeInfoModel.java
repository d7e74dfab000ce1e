package kd.fi.bcm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * The upgrade notes of the application, read from the resource bcm/versionupgradeinfo.json:
 * { "<key>": { "<item>": ["line", ...] } } with the key "version" for the version list and a
 * language name (zh_CN, en_US, ...) for the notes in that language.
 */
public class VersionUpgradeInfoModel {

    private static final String RESOURCE = "bcm/versionupgradeinfo.json";

    private static final VersionUpgradeInfoModel INSTANCE = new VersionUpgradeInfoModel();

    private final Map<String, Map<String, List<String>>> data;

    private VersionUpgradeInfoModel() {
        this.data = load();
    }

    public static VersionUpgradeInfoModel getInstance() {
        return INSTANCE;
    }

    /**
     * The entries under the key; empty when there are none.
     */
    public Map<String, List<String>> getData(String key) {
        return data.getOrDefault(key, Collections.emptyMap());
    }

    private static Map<String, Map<String, List<String>>> load() {
        try (InputStream in = VersionUpgradeInfoModel.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return Collections.emptyMap();
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JSON.parseObject(json, new TypeReference<Map<String, Map<String, List<String>>>>() {
            });
        } catch (IOException e) {
            return Collections.emptyMap();
        }
    }
}
