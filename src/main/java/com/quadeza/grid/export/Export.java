package com.quadeza.grid.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The export options a Grid offers: the tab caption, the Excel and CSV downloads, and the property
 * ids to offer for export. An empty list offers all visible columns.
 */
public class Export implements Serializable {
    private String caption;
    private Parameter excelParameter = new Parameter("Excel", "export", ".xls", null);
    private Parameter csvParameter = new Parameter("CSV", "export", ".csv", null);
    private List<Object> exportProperties = new ArrayList<>();

    public Export(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public Parameter getExcelParameter() {
        return excelParameter;
    }

    public Parameter getCsvParameter() {
        return csvParameter;
    }

    public List<Object> getExportProperties() {
        return exportProperties;
    }
}
