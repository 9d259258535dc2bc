package com.quadeza.grid.export;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes chosen columns of a table's rows to a downloadable file: a header row of the column
 * headers, then one row per item of the container as currently filtered, all pages included.
 */
public abstract class TableExport implements Serializable {
    private final Table table;
    private String exportFileName;
    private List<Object> propIds = new ArrayList<>();

    public TableExport(Table table) {
        this.table = table;
    }

    public void setExportFileName(String exportFileName) {
        this.exportFileName = exportFileName;
    }

    public void setPropIds(List<Object> propIds) {
        this.propIds = propIds;
    }

    /**
     * The file is written when it is downloaded, so it holds the rows of that moment.
     */
    public Resource init() {
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    write(rows(), out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return new ByteArrayInputStream(out.toByteArray());
            }
        }, exportFileName);
    }

    /**
     * The header row first, then the values of each item; null where an item has no such property.
     */
    List<List<Object>> rows() {
        List<List<Object>> rows = new ArrayList<>();
        List<Object> header = new ArrayList<>();
        for (Object propId : propIds) {
            header.add(table.getColumnHeader(propId));
        }
        rows.add(header);
        Container container = table.getContainerDataSource();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            List<Object> row = new ArrayList<>();
            for (Object propId : propIds) {
                Property<?> property = item.getItemProperty(propId);
                row.add((property != null) ? property.getValue() : null);
            }
            rows.add(row);
        }
        return rows;
    }

    protected abstract void write(List<List<Object>> rows, OutputStream out) throws IOException;
}
