/*
 * Groups the components of one filter row: its layout, the combo box choosing the filter, the
 * combo box choosing the operation and the value field, with an optional second field. The class
 * only holds these references and creates none of its widgets itself.
 */
package com.quadeza.grid.filter;

import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;

import java.io.Serializable;

public class FilterItem implements Serializable {
    /**
     * The constructor overwrites this default layout with the one it is given.
     */
    private HorizontalLayout layout = new HorizontalLayout();
    private ComboBox filters;
    private ComboBox operations;
    private Field filterField;

    /**
     * No constructor sets this field, so it stays null until setSecondField is called.
     */
    private Field secondField;

    public FilterItem(HorizontalLayout layout, ComboBox filters, ComboBox operations, Field filterField) {
        this.layout = layout;
        this.filters = filters;
        this.operations = operations;
        this.filterField = filterField;

    }

    public HorizontalLayout getLayout() {
        return layout;
    }

    public void setLayout(HorizontalLayout layout) {
        this.layout = layout;
    }

    public ComboBox getFilters() {
        return filters;
    }

    public void setFilters(ComboBox filters) {
        this.filters = filters;
    }

    public ComboBox getOperations() {
        return operations;
    }

    public void setOperations(ComboBox operations) {
        this.operations = operations;
    }


    public Field getFilterField() {
        return filterField;
    }

    public void setFilterField(Field filterField) {
        this.filterField = filterField;
    }

    public Field getSecondField() {
        return secondField;
    }

    public void setSecondField(Field secondField) {
        this.secondField = secondField;
    }
}
