/*
 * Lists the comparison operations, each pairing its constant name, which serves as its id, with a
 * readable label returned by getName().
 */
package com.quadeza.grid;

public enum Operation {

    EQUAL("Equal"), NOT_EQUAL("Not equal"), STARTS_WITH("Starts with"), CONTAINS("Contains"), BETWEEN("Between"), LIKE("Like"),
    GREATER("Greater"), LESS("Less"), GREATER_OR_EQUAL("Greater or equal"), LESS_OR_EQUAL("Less or equal");

    public String getId() {
        return name();
    }

    private final String name;

    Operation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
