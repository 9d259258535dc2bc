package com.quadeza.grid.filter;

import java.io.Serializable;
import java.util.Date;

/**
 * The value of a DateIntervalField. Either bound is null while its date field is empty.
 */
public class DateInterval implements Serializable {
    private final Date start;
    private final Date end;

    public DateInterval(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
