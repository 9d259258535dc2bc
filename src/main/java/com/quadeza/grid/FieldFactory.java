/*
 * Builds the Vaadin input field for a value type: boolean or Boolean gets a BooleanField, with
 * radio buttons when the flag asks for them, enums get a combo box of their constants, Date and
 * its subclasses get a date field, and any other or null type gets a text field. Every field
 * returned by createField is set to full width.
 */
package com.quadeza.grid;

import com.quadeza.grid.filter.BooleanField;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Date;
import java.util.EnumSet;

public class FieldFactory {

    Field createField(Class<?> type, boolean useRadioButtons) {
        Field field;
        // Boolean is tested first, and the null check that follows must stay ahead of
        // type.isEnum(), which would throw a NullPointerException on a null type.
        if (type == boolean.class || type == Boolean.class) {
            field = createBooleanField(useRadioButtons);
        } else if (type == null) {
            field = createTextField();
        } else if (type.isEnum()) {
            field = createEnumField(type);
        } else if (Date.class.isAssignableFrom(type)) {
            field = createDateField();
        } else {
            field = createTextField();
        }
        field.setWidth("100%");
        return field;
    }

    AbstractField createTextField() {
        TextField textField = new TextField();
        // An empty text field holds null, as an empty date field does, so that the range rules
        // and Apply see it as empty.
        textField.setNullRepresentation("");
        textField.setNullSettingAllowed(true);
        textField.setValue(null);
        return textField;
    }

    AbstractField createEnumField(Class<?> type) {
        ComboBox enumSelect = new ComboBox();
        // Each item is the enum constant itself, so the selected value is the constant, while its
        // caption comes from toString(), which an enum may override.
        for (Object object : EnumSet.allOf((Class) type)) {
            enumSelect.addItem(object);
            enumSelect.setItemCaption(object, object.toString());
        }
        return enumSelect;
    }

    Field createBooleanField(boolean radioButtonUsed) {
        return new BooleanField(radioButtonUsed);
    }

    AbstractField createDateField() {
        return new DateField();
    }

}
