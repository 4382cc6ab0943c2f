/*
 * Holds the paging window (total, offset and limit) read from a server response, and answers where
 * the next page starts and whether paging is done. Subclasses call its deserialize before reading
 * their own "data" array.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.ModelBase;

import org.json.JSONObject;

public class CCPaginationResponse extends ModelBase {
    private int total = 0;
    private int offset = 0;
    private int limit = 20;

    public int getTotal() {
        return total;
    }

    private void setTotal(int total) {
        this.total = total;
    }

    public int getOffset() {
        return offset;
    }

    private void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    private void setLimit(int limit) {
        this.limit = limit;
    }

    public int getNextOffset() {
        return this.offset + limit;
    }

    /**
     * Example: offset 40, limit 20 and total 55 give 60 >= 55, so this is true. With total 0 it is
     * true from the first page.
     */
    public boolean hasReachedLastPage() {
        return this.offset + this.limit >= this.total;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        setLimit(object.optInt("limit", 20));
        setOffset(object.optInt("offset", 0));
        setTotal(object.optInt("total", 0));
    }
}
