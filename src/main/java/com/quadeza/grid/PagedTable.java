package com.quadeza.grid;

import com.vaadin.data.Container;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

/**
 * A table shown a page (its page length) at a time, with controls to move between the pages.
 */
public class PagedTable extends Table {

    private Label pageLabel;

    public PagedTable(String caption, Container dataSource) {
        super(caption, dataSource);
    }

    /**
     * Previous and next buttons around a label with the current page and the page count.
     */
    public Component createControls() {
        pageLabel = new Label();
        pageLabel.setSizeUndefined();
        Button previous = new Button("<", new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                setCurrentPageFirstItemIndex((getCurrentPage() - 2) * getPageLength());
                updatePageLabel();
            }
        });
        Button next = new Button(">", new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Past the last page the table stays on its last rows.
                setCurrentPageFirstItemIndex(getCurrentPage() * getPageLength());
                updatePageLabel();
            }
        });
        previous.setStyleName("small");
        next.setStyleName("small");
        HorizontalLayout controls = new HorizontalLayout(previous, pageLabel, next);
        controls.setSpacing(true);
        controls.setComponentAlignment(pageLabel, Alignment.MIDDLE_CENTER);
        updatePageLabel();
        return controls;
    }

    /**
     * The table shows the last page from its last full page length of rows, so a first index
     * past a page start counts as the next page.
     */
    private int getCurrentPage() {
        int pageLength = Math.max(1, getPageLength());
        return (getCurrentPageFirstItemIndex() + pageLength - 1) / pageLength + 1;
    }

    private int getPageCount() {
        int pageLength = Math.max(1, getPageLength());
        return Math.max(1, (size() + pageLength - 1) / pageLength);
    }

    @Override
    public void containerItemSetChange(Container.ItemSetChangeEvent event) {
        super.containerItemSetChange(event);
        // A filter changes the number of rows, and the table may move to another page.
        updatePageLabel();
    }

    private void updatePageLabel() {
        if (pageLabel != null) {
            pageLabel.setValue(getCurrentPage() + " / " + getPageCount());
        }
    }
}
