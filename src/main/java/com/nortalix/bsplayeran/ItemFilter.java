package com.nortalix.bsplayeran;

import java.util.Iterator;
import java.util.List;

/**
 * Removes from a list, in place, every object its ObjectFilter does not accept.
 */
public class ItemFilter {
    private ObjectFilter filter;

    public void setFilter(ObjectFilter filter) {
        this.filter = filter;
    }

    /**
     * setFilter must come before this call. The list's iterator must support remove; removing
     * through it avoids ConcurrentModificationException.
     */
    public void apply(List<?> list) {
        for (Iterator<?> it = list.iterator(); it.hasNext();) {
            if (!filter.accept(it.next()))
                it.remove();
        }
    }
}
