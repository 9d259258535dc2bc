/*
 * A custom field made of two date pickers laid side by side, whose value is a DateInterval built
 * from their current dates.
 */
package com.quadeza.grid.filter;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;

public class DateIntervalField extends CustomField {

    private DateField startDateField;
    private DateField endDateField;

    @Override
    protected Component initContent() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        layout.addComponent(startDateField);
        layout.addComponent(endDateField);

        return layout;
    }

    /**
     * Both pickers are built here rather than in initContent, so getValue can read them even
     * before the layout exists.
     */
    public DateIntervalField(String startDateCaption, String endDateCaption) {
        this.startDateField = new DateField(startDateCaption);
        this.endDateField = new DateField(endDateCaption);
    }

    @Override
    public DateInterval getValue() {
        // Each end is read on every call and may be null if that picker is still empty.
        return new DateInterval(startDateField.getValue(), endDateField.getValue());
    }

    public Class<?> getType() {
        return DateInterval.class;
    }
}
