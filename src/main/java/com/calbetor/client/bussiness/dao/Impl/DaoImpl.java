/*
 * Declares the operations each table's DAO offers, typed by the entity class T. They cover finds
 * by one column's value with optional ordering, counts, lookup by id, save-or-update of one entity
 * or a list, deletes by entity, by key or of the whole table, and closing.
 */
package com.calbetor.client.bussiness.dao.Impl;

import java.util.List;

/**
 * Data access operations on one entity table; BaseDao implements them over xUtils DbManager.
 */
public interface DaoImpl<T> {

    List<T> findAllByKey(String key, String value, String orderField, boolean desc);

    List<T> findAllByKey(String key, String value);

    List<T> findAllLike(String key, String value, String orderField, boolean desc);

    List<T> findAll(String order, boolean desc);

    void delete(T entity);

    void saveOrUpdate(T entity);

    Class getSuperClassGenericType(Class clazz, int index);

    void dropTable();

    void deleteAll();

    void saveOrUpdateAll(List<T> list);

    T findById(Object id);

    Long countAll();

    Long count(String key, String value);

    T findByKey(String key, String value);

    void deleteByKey(String key, Object value);

    void close();
}
