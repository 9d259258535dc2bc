/*
 * A custom Vaadin field that lets the user pick Yes or No and reports the pick as a Boolean. The
 * radioButtonUsed flag given to the constructor decides whether initContent builds an option group
 * or a combo box; getValue reads back from whichever of the two was built. Both selectors are
 * created only in initContent, so getValue relies on the content having been initialised first.
 */
package com.quadeza.grid.filter;

import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.OptionGroup;

import org.vaadin.data.collectioncontainer.CollectionContainer;

public class BooleanField extends CustomField {

    private OptionGroup booleanGroup;
    private ComboBox booleanCombo;
    private boolean radioButtonUsed;

    @Override
    protected Component initContent() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        // Each BooleanOption becomes an item keyed by its getId value, the constant name such as
        // "YES", while the "name" property, for example "Yes", supplies the visible caption.
        CollectionContainer containerState = CollectionContainer.fromBeans(BooleanOption.values(), "id");

        // Only one of booleanGroup and booleanCombo is ever assigned, and the other stays null;
        // getValue checks the same flag to pick the right one.
        if (radioButtonUsed) {
            booleanGroup = new OptionGroup(null, containerState);
            booleanGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
            booleanGroup.setItemCaptionPropertyId("name");
            booleanGroup.setInvalidAllowed(false);
            booleanGroup.setNullSelectionAllowed(false);
            // Both branches start on YES and disallow a null selection, so the field reports true
            // until the user chooses No.
            booleanGroup.select(BooleanOption.YES.getId());
            booleanGroup.setImmediate(true);

            layout.addComponent(booleanGroup);
        } else {
            booleanCombo = new ComboBox(null, containerState);
            booleanCombo.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
            booleanCombo.setItemCaptionPropertyId("name");
            booleanCombo.setInvalidAllowed(false);
            booleanCombo.setNullSelectionAllowed(false);
            booleanCombo.select(BooleanOption.YES.getId());
            booleanCombo.setImmediate(true);

            layout.addComponent(booleanCombo);
        }

        return layout;
    }

    public BooleanField(boolean radioButtonUsed) {
        this.radioButtonUsed = radioButtonUsed;
    }

    @Override
    public Boolean getValue() {
        if (isRadioButtonUsed()) {
            // String.valueOf turns a null selection into "null", which compares as false instead
            // of throwing.
            String value = String.valueOf(booleanGroup.getValue());
            // The selected item id is the enum constant name, so "YES" maps to true and "NO", or
            // anything else, maps to false.
            return value.equals("YES");
        } else {
            String value = String.valueOf(booleanCombo.getValue());
            return value.equals("YES");
        }
    }

    public boolean isRadioButtonUsed() {
        return radioButtonUsed;
    }

    /**
     * This reports Boolean as the value type to match the result of getValue.
     */
    public Class<?> getType() {
        return Boolean.class;
    }

}
