/*
 * Turns the picture path stored on an asset card (picturefield) into the address the phone loads
 * it from on the file service. A path that is already a full address is kept; null or an empty
 * path stays as it is.
 */
package kd.fi.fa.common.util;

import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class ImageUtil {

    public static String getImageTruePath(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        String lower = path.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return path;
        }
        return UrlService.getImageFullUrl(path);
    }
}
