// Stand-in for the host platform's attachment info (kd.bos), written from its callers.
package kd.bos.servicehelper;

public class AttachmentDto {
    private final String resourcePath;
    private final String name;

    public AttachmentDto(String resourcePath, String name) {
        this.resourcePath = resourcePath;
        this.name = name;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getName() {
        return name;
    }
}
