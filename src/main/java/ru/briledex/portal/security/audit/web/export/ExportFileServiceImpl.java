/*
 * Writes a list of string rows to a single-sheet XLSX workbook in a temporary file and returns
 * that file. Empty input or a failed write yields null instead of a file.
 */
package ru.briledex.portal.security.audit.web.export;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.osgi.service.component.annotations.Component;

@Component(
        immediate = true,
        service = ExportFileService.class
)
public class ExportFileServiceImpl implements ExportFileService {

    private static final Log LOG = LogFactoryUtil.getLog(ExportFileService.class);

    @Override
    public File export(List<List<String>> data) {
        // With no rows there is nothing to write, so null is returned; the export command always
        // passes a header row, so it never reaches this branch.
        if (!data.isEmpty()) {
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("Data");
            int rowNum = 0;
            for (List<String> list : data) {
                // Each inner list becomes one row in order and its strings fill columns from 0, so
                // rows of different lengths are allowed.
                XSSFRow row = sheet.createRow(rowNum++);
                for (int i = 0; i < list.size(); i++) {
                    Cell cell = row.createCell(i);
                    cell.setCellValue(list.get(i));
                }
            }
            // The caller owns this temporary file and must delete it; the export command does so
            // after sending it.
            File tempFile = FileUtil.createTempFile("xlsx");

            try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                workbook.write(stream);
                return tempFile;
            } catch (IOException e) {
                LOG.error(e, e);
                return null;
            }
        }
        return null;
    }
}
