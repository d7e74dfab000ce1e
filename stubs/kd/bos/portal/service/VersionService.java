// Stand-in for the host platform's product version service (kd.bos), written from its callers.
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.portal.service.bo.Version;

public class VersionService {
    /** Installed products and versions, from the data file's _context.versions {product: version}. */
    public static List<Version> getVersionInfos() {
        List<Version> list = new ArrayList<>();
        Object versions = standin.DataStore.get().context().get("versions");
        if (versions instanceof Map) {
            ((Map<?, ?>) versions).forEach((k, v) -> list.add(new Version(String.valueOf(k), String.valueOf(v))));
        }
        return list;
    }
}
