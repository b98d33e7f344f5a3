// Stand-in for the platform's class: temporary files offered for download, kept in memory by their URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes and gives the URL they download from (timeout in seconds, unused here). */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID() + "&name=" + name;
            files.put(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes behind a URL, or null when the cache holds none. */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
