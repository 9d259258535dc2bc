/*
 * Writes the rows that TableExport gathers into an .xls workbook of one sheet. List row r becomes
 * sheet row r, so the header lands on row 0 and the items follow in container order.
 */
package com.quadeza.grid.export;

import com.vaadin.ui.Table;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Exports a table as an .xls workbook of one sheet. Numbers become numeric cells, other values
 * their text, and null an empty cell.
 */
public class ExcelExport extends TableExport {

    public ExcelExport(Table table) {
        super(table);
    }

    @Override
    protected void write(List<List<Object>> rows, OutputStream out) throws IOException {
        // The workbook is closed when the block ends, after it has been written to out.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.size(); r++) {
                HSSFRow row = sheet.createRow(r);
                List<Object> values = rows.get(r);
                for (int c = 0; c < values.size(); c++) {
                    Object value = values.get(c);
                    if (value instanceof Number) {
                        // Any Number goes through doubleValue, so an Integer 31 becomes the
                        // numeric cell 31.0.
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        // Other values become text, so Boolean true is written as "true". A null
                        // value creates no cell and leaves it empty.
                        row.createCell(c).setCellValue(value.toString());
                    }
                }
            }
            workbook.write(out);
        }
    }
}
