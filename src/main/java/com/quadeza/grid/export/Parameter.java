package com.quadeza.grid.export;

import com.vaadin.server.ThemeResource;

import java.io.Serializable;

/**
 * One download of the Export popup: its button caption and icon, and the downloaded file's name
 * and extension (with its dot).
 */
public class Parameter implements Serializable {
    private String caption;
    private String fileName;
    private String fileExtension;
    private ThemeResource themeResource;

    public Parameter(String caption, String fileName, String fileExtension, ThemeResource themeResource) {
        this.caption = caption;
        this.fileName = fileName;
        this.fileExtension = fileExtension;
        this.themeResource = themeResource;
    }

    public String getCaption() {
        return caption;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public ThemeResource getThemeResource() {
        return themeResource;
    }
}
