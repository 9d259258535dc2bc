package org.vaadin.data.collectioncontainer;

import com.vaadin.data.util.BeanContainer;

import java.util.Arrays;
import java.util.Collection;

/**
 * Stand-in for the Vaadin Directory add-on CollectionContainer, which is not served on Maven
 * Central. It holds only the members this project calls and hands the work on to Vaadin's
 * BeanContainer: each bean becomes a BeanItem whose item id is the value of its id property.
 */
public class CollectionContainer extends BeanContainer<Object, Object> {

    private CollectionContainer(Class<?> type, String idProperty) {
        super((Class) type);
        setBeanIdProperty(idProperty);
    }

    public static CollectionContainer fromBeans(Collection<?> beans, String idProperty) {
        // The bean type is taken from the first bean; an empty collection gives an empty container.
        Class<?> type = beans.isEmpty() ? Object.class : beans.iterator().next().getClass();
        CollectionContainer container = new CollectionContainer(type, idProperty);
        container.addAll(beans);
        return container;
    }

    public static CollectionContainer fromBeans(Object[] beans, String idProperty) {
        return fromBeans(Arrays.asList(beans), idProperty);
    }
}
