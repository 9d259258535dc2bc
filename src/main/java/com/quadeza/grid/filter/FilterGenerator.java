/*
 * Contract for turning a property id and an entered value into a Vaadin container filter.
 */
package com.quadeza.grid.filter;

import com.vaadin.data.Container;

public interface FilterGenerator {
    public Container.Filter generateFilter(Object propertyId, Object value);
}
