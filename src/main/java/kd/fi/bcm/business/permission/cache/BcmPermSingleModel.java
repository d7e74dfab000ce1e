/*
 * Loads the form-to-operation permission map from a classpath resource on the first getInstance
 * call and shares that one map afterwards. Double-checked locking on a volatile field makes sure
 * only one instance is built. A missing resource gives an empty map. A read error throws
 * UncheckedIOException.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * The permission items of the screens' operations, read once from the resource
 * bcm/permitem.json: form number to operation key to "permission entity@permission item".
 */
public class BcmPermSingleModel {

    private static final String RESOURCE = "bcm/permitem.json";

    /**
     * Volatile, so a thread that sees a non-null instance also sees its map fully set.
     */
    private static volatile BcmPermSingleModel instance;

    private final Map<String, Map<String, String>> permitem;

    private BcmPermSingleModel() {
        try (InputStream in = BcmPermSingleModel.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // Without the resource every form lookup returns null.
            permitem = in == null ? new HashMap<>(0) : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Map<String, String>>>() {
                    });
        } catch (IOException e) {
            // The failed constructor leaves instance null, so the next getInstance call tries to
            // read the resource again.
            throw new UncheckedIOException(e);
        }
    }

    public static BcmPermSingleModel getInstance() {
        if (instance == null) {
            synchronized (BcmPermSingleModel.class) {
                if (instance == null) {
                    instance = new BcmPermSingleModel();
                }
            }
        }
        return instance;
    }

    public Map<String, Map<String, String>> getPermitem() {
        // The shared map itself is returned, so a caller that changes it changes it for every
        // caller.
        return permitem;
    }
}
