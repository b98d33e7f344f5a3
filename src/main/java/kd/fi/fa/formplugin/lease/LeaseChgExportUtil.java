/*
 * Writes a lease change Excel file (xlsx): one sheet named by the title whose first row holds the
 * given field keys as column heads, then one row per data row (values by field key; null rows make
 * a bare template). The file is kept as a temporary file for download; export gives its URL and
 * openUrl hands that URL to the view, whose browser downloads it.
 */
package kd.fi.fa.formplugin.lease;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.fi.fa.common.util.DateUtil;

public class LeaseChgExportUtil {

    /** 临时文件保留时长（秒） */
    private static final int TIMEOUT = 2 * 60 * 60;

    /**
     * 导出 Excel：表头为字段标识，数据行按字段取值
     *
     * @param fields 列的字段标识，按顺序
     * @param title  文件名及工作表名
     * @param rows   数据行（字段标识 -> 值），为 null 时只导出模板
     * @return 文件的下载地址
     */
    public String export(List<String> fields, String title, List<Map<String, Object>> rows) {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(title);
            Row head = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                head.createCell(i).setCellValue(fields.get(i));
                sheet.setColumnWidth(i, 24 * 256);
            }
            if (rows != null) {
                for (int r = 0; r < rows.size(); r++) {
                    Row row = sheet.createRow(r + 1);
                    for (int i = 0; i < fields.size(); i++) {
                        setCell(row.createCell(i), rows.get(r).get(fields.get(i)));
                    }
                }
            }
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(title + ".xlsx", new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("导出Excel失败：%s", "LeaseChgExportUtil_0",
                    "fi-fa-formplugin"), e.getMessage()));
        }
    }

    /**
     * 在页面中打开（下载）文件地址
     */
    public void openUrl(String url, IFormView view) {
        view.openUrl(url);
    }

    private static void setCell(Cell cell, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue(DateUtil.formatToString((Date) value));
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
