/*
 * Form helpers of the fixed-asset business layer: writing a count into a label of a page.
 */
package kd.fi.fa.business.utils;

import kd.bos.form.control.Label;

public class FaFormUtils {

    /**
     * 更新计数标签
     *
     * @param label 标签，为空时不处理
     * @param count 数量
     * @return 标签上显示的文本
     */
    public static String updateCountLable(Label label, int count) {
        String text = String.valueOf(count);
        if (label != null) {
            label.setText(text);
        }
        return text;
    }
}
