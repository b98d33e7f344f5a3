// Stand-in for the platform's class: inline size of a shown form.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
