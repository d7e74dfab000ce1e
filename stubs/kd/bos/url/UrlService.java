// Stand-in for the host platform's url service (kd.bos): urls under _context.domainContextUrl of the data file.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        Object v = standin.DataStore.get().context().get("domainContextUrl");
        return v == null ? "" : v.toString();
    }

    public static String getAttachmentFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    public static String getAttachmentPreviewUrl(String path) {
        return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }

    public static String getImageFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/" + path;
    }
}
