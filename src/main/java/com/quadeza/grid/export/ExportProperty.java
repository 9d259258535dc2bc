package com.quadeza.grid.export;

import java.io.Serializable;

/**
 * A column offered for export: its property id and caption.
 */
public class ExportProperty implements Serializable {
    private Object id;
    private String caption;

    public ExportProperty(Object id, String caption) {
        this.id = id;
        this.caption = caption;
    }

    public Object getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }
}
