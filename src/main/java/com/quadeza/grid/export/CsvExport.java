package com.quadeza.grid.export;

import com.vaadin.ui.Table;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Exports a table as UTF-8 comma-separated values. A value holding a comma, a quote or a line
 * break is quoted, with its quotes doubled; null is written as nothing.
 */
public class CsvExport extends TableExport {

    public CsvExport(Table table) {
        super(table);
    }

    @Override
    protected void write(List<List<Object>> rows, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (List<Object> values : rows) {
            for (int c = 0; c < values.size(); c++) {
                if (c > 0) {
                    writer.write(',');
                }
                String value = (values.get(c) == null) ? "" : values.get(c).toString();
                if (value.matches("(?s).*[,\"\r\n].*")) {
                    value = '"' + value.replace("\"", "\"\"") + '"';
                }
                writer.write(value);
            }
            writer.write("\r\n");
        }
        writer.flush();
    }
}
