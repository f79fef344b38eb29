// Stand-in for the host platform's kd.bos API: the temp-file cache: file bytes kept by url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps file bytes in memory under a random url; the timeout argument is ignored, so nothing
 * expires.
 */
public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            String url = "tempfile/" + UUID.randomUUID() + "/" + name;
            files.put(url, out.toByteArray());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
