/*
 * Declares a generic repository contract for listing, looking up by id, saving, updating,
 * deleting, clearing and counting stored objects.
 */
package com.zalveren.alert.mobile.v2.datas.interfaces;

import java.util.List;

public interface IDbRepository<T> {

    public List <T> getAll();

    public T getById(long id);

    public void save(T obj);

    public boolean update(T obj);

    public boolean delete(T obj);

    public void clear();

    public int getCount();
}
