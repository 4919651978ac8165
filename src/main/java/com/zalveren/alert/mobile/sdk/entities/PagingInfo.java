/*
 * Carries paging state as an offset, a limit and a long total, which Gson maps to Offset, Limit
 * and Total.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

public class PagingInfo {
    @SerializedName("Offset")
    private int _offset;
    @SerializedName("Limit")
    private int _limit;
    @SerializedName("Total")
    private long _total;

    /**
     * With no arguments a page starts at offset 0 with limit 10 and total 0. The other constructor
     * and the setters store their values unchecked, so a negative or zero limit passes through.
     */
    public PagingInfo() {
        this._offset = 0;
        this._limit  = 10;
        this._total = 0;
    }

    public PagingInfo(int offset, int limit, long total) {
        _offset = offset;
        _limit = limit;
        _total = total;
    }

    public int getOffset() {
        return _offset;
    }

    public void setOffset(int _offset) {
        this._offset = _offset;
    }

    public int getLimit() {
        return _limit;
    }

    public void setLimit(int _limit) {
        this._limit = _limit;
    }

    public long getTotal() {
        return _total;
    }

    public void setTotal(long _total) {
        this._total = _total;
    }
}
