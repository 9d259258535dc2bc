package com.quadeza.grid.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The filters a Grid offers, in the order added, with the captions of the filter tab and of its
 * buttons.
 */
public class Filters implements Serializable {
    private String caption;
    private List<Filter> filters = new ArrayList<>();

    public Filters(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    public String getApplyCaption() {
        return "Apply";
    }

    public String getAddCaption() {
        return "Add";
    }

    public String getResetCaption() {
        return "Reset";
    }

    public String getRemoveCaption() {
        return "Remove";
    }
}
