package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

/**
 * A way of exporting data of an entity to a file: the URL of the file written.
 */
public interface IExportStrategy {

    String export(String appId, Long id, String entityId, String entityName, Map<String, Object> params) throws IOException;
}
