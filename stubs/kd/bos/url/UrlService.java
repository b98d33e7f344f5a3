// Stand-in for the platform's class: the addresses of the platform's services. The image server
// is the system property "imageServer.url" (default http://localhost:8080/images).
package kd.bos.url;

public class UrlService {

    public static String getImageServerUrl() {
        return System.getProperty("imageServer.url", "http://localhost:8080/images");
    }

    /** The full address of a stored image path on the image server. */
    public static String getImageFullUrl(String path) {
        if (path == null) {
            return null;
        }
        String base = getImageServerUrl();
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }
}
