// Stand-in for the host platform's HTTP client (kd.bos): plain requests with java.net.http.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HttpClientUtils {

    private static String send(HttpRequest.Builder request, Map<String, String> headers, int connectTimeout, int readTimeout)
            throws IOException {
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
        request.timeout(Duration.ofMillis(readTimeout));
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeout)).build();
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public static String get(String url, int connectTimeout, int readTimeout) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url)).GET(), null, connectTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout)
            throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        return send(b, headers, connectTimeout, readTimeout);
    }

    /** Sends the parts as multipart/form-data. */
    public static String postFormData(String url, Map<String, String> headers, List<FormDataEntity> parts, int connectTimeout,
            int readTimeout) throws IOException {
        String boundary = "----" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (FormDataEntity p : parts) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.name + "\""
                    + (p.stream != null ? "; filename=\"" + p.fileName + "\"\r\nContent-Type: application/octet-stream" : "")
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            if (p.stream != null) {
                p.stream.transferTo(body);
            } else {
                body.write(p.value.getBytes(StandardCharsets.UTF_8));
            }
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        return send(b, headers, connectTimeout, readTimeout);
    }

    public static class FormDataEntity {
        private final String name;
        private final String value;
        private final InputStream stream;
        private final String fileName;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
            this.stream = null;
            this.fileName = null;
        }

        public FormDataEntity(String name, InputStream stream, String fileName) {
            this.name = name;
            this.value = null;
            this.stream = stream;
            this.fileName = fileName;
        }
    }
}
