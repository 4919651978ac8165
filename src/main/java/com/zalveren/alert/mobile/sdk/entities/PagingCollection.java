/*
 * Wraps one page of items with its paging info, and Gson maps them to the keys Items and Paging.
 * The no-arg constructor leaves both fields null. The four-argument constructor keeps the given
 * list by reference and builds a PagingInfo from offset, limit and total.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PagingCollection<T> {
    @SerializedName("Items")
    private List<T> _items;
    @SerializedName("Paging")
    private PagingInfo _paging;

    public PagingCollection() {

    }

    public PagingCollection(List<T> items, int offset, int limit, long total) {
        _items = items;
        _paging = new PagingInfo(offset, limit, total);
    }

    public List<T> getItems() {
        return _items;
    }

    public void setItems(List<T> _items) {
        this._items = _items;
    }

    public PagingInfo getPaging() {
        return _paging;
    }

    public void setPaging(PagingInfo _paging) {
        this._paging = _paging;
    }
}
