/*
 * Describes one filter offered on a grid property: the property id, the allowed operations, an
 * optional input field and display flags. The constructors chain, so each one delegates to the
 * two-argument form and then sets its extra fields.
 */
package com.quadeza.grid.filter;

import com.quadeza.grid.Operation;
import com.vaadin.ui.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Filter implements Serializable {
    private Object propertyId;
    private String caption;
    private List<Operation> operations = new ArrayList<>();
    private Field filterField;
    /**
     * This holds whether the filter counts as an initial one; the class only stores the flag.
     */
    private boolean initial;
    private boolean useRadioButtons;

    public Filter(Object propertyId, List<Operation> operations) {
        this.propertyId = propertyId;
        // The list given here is copied into the field's own list, so a null list throws
        // NullPointerException.
        this.operations.addAll(operations);
    }

    public Filter(Object propertyId, List<Operation> operations, Field filterField) {
        this(propertyId, operations);
        // This replaces the copy made above with the caller's own list, so later changes to that
        // list also show in this filter.
        this.operations = operations;
        this.filterField = filterField;
    }

    public Filter(Object propertyId, List<Operation> operations, Field filterField, boolean initial) {
        this(propertyId, operations, filterField);
        this.initial = initial;
    }

    /**
     * This form sets no filter field, so getFilterField returns null until setFilterField is
     * called.
     */
    public Filter(Object propertyId, List<Operation> operations, boolean initial) {
        this(propertyId, operations);
        this.initial = initial;
    }



    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    public Field getFilterField() {
        return filterField;
    }

    public void setFilterField(Field filterField) {
        this.filterField = filterField;
    }

    public boolean isUseRadioButtons() {
        return useRadioButtons;
    }

    public void setUseRadioButtons(boolean useRadioButtons) {
        this.useRadioButtons = useRadioButtons;
    }

    public boolean isInitial() {
        return initial;
    }

    public void setInitial(boolean initial) {
        this.initial = initial;
    }

    public Object getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Object propertyId) {
        this.propertyId = propertyId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
