/*
 * The two choices offered by BooleanField, where getId gives the item key and getName gives the
 * caption.
 */
package com.quadeza.grid.filter;

public enum BooleanOption {
    YES("Yes"),
    NO("No");
    private final String name;

    public String getId() {
        return name();
    }

    BooleanOption(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
