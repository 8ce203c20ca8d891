/*
 * Generic xUtils data access base: each subclass fixes the entity type in its extends clause, and
 * the constructor reads that type by reflection and opens the database named in Dict.CONSTANTS.
 * Every query and write then runs against that entity's table and catches failures itself,
 * returning null, 0, false or nothing instead of throwing, so callers see a failure only through
 * those values. The upgrade listener adds the identityCard column to the User table when the
 * stored database version is below 2.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.Impl.DaoImpl;
import com.calbetor.client.phone.net.Dict;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class BaseDao<T, ID extends Serializable> implements DaoImpl<T> {
    /**
     * Resolved once in the constructor; every selector, delete and drop uses it to pick the table.
     */
    private Class<T> entityClass;
    private Context mContext;//上下文
    private DbManager db;

    public BaseDao(Context context) {
        // For UserDao extends BaseDao<User, Serializable>, index 0 gives User.class; a BaseDao
        // created directly, without a subclass, resolves to Object.class.
        entityClass = getSuperClassGenericType(getClass(), 0);
        mContext = context;
        // 自定义数据库名，设置数据库版本和更新回调.
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig().setDbName
                (Dict.CONSTANTS.DB_NAME).setDbVersion(Dict.CONSTANTS.DB_VERSION).setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                // Each version step runs only when the old database had not reached it; a failure
                // to add the column is printed, not rethrown.
                if (oldVersion < 2) {
                    try {
                        db.addColumn(User.class, "identityCard");
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        db = x.getDb(daoConfig);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> findAllByKey(String key, String value, String orderField, boolean desc) {
        List<T> list = null;
        try {
            list = db.selector(entityClass).where(key,
                    "=", value).orderBy(orderField, desc).findAll();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return list;
    }

    @Override
    public List<T> findAllByKey(String key, String value) {
        List<T> list = null;
        try {
            list = db.selector(entityClass).where(key,
                    "=", value).findAll();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return list;
    }

    @Override
    public List<T> findAllLike(String key, String value, String orderField, boolean desc) {
        List<T> list = null;
        try {
            list = db.selector(entityClass).where(key,
                    "like", "%" + value + "%").orderBy(orderField, desc).findAll();
        } catch (DbException e) {
        }
        return list;
    }

    /**
     * 查询表中所有数据
     */
    @Override
    public List<T> findAll(String order, boolean desc) {
        // Sorts by the column named in order, descending when desc is true; null on error.
        List<T> list = null;
        try {
            list = db.selector(entityClass).orderBy(order, desc).findAll();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return list;
    }

    /**
     * 查询表中所有数据
     */
    public List<T> findAll() {
        List<T> list = null;
        try {
            list = db.selector(entityClass).findAll();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return list;
    }

    /**
     * 单条件删除
     */
    @Override
    public void delete(T entity) {
        try {
            db.delete(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    @Override
    public void saveOrUpdate(T entity) {
        // A null entity is ignored without touching the database.
        if (entity != null) {
            try {
                db.saveOrUpdate(entity);
            } catch (DbException e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
    }

    /**
     * Writes the columns named in params and returns true; any exception, not only DbException, is
     * printed and turns into false. It takes any Object rather than T and, unlike the other
     * methods, is synchronized on this DAO.
     */
    public synchronized boolean update(Object entity, String... params) {
        try {
            db.update(entity, params);
            return true;
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class getSuperClassGenericType(final Class clazz, final int index) {
        Type genType = clazz.getGenericSuperclass();
        boolean isGeneric = true;
        if (!(genType instanceof ParameterizedType)) {
            isGeneric = false;
        }

        Type[] params = null;
        if (isGeneric) {
            params = ((ParameterizedType) genType).getActualTypeArguments();
            if (index >= params.length || index < 0) {
                isGeneric = false;
            }
            if (isGeneric && !(params[index] instanceof Class)) {
                isGeneric = false;
            }
        }

        if (!isGeneric) {
            Class superClass = clazz.getSuperclass();
            if (superClass == Object.class)
                return Object.class;
            else {
                return getSuperClassGenericType(superClass, index);
            }

        }
        return (Class) params[index];
    }

    /**
     * 删除表
     */
    @Override
    public void dropTable() {
        // Removes the table itself, whereas deleteAll keeps the table and empties it.
        try {
            db.dropTable(entityClass);
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * 删除表所有数据
     */
    @Override
    public void deleteAll() {
        try {
            db.delete(entityClass);
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * 增加列表数据, 包含已有数据
     */
    @Override
    public void saveOrUpdateAll(List<T> list) {
        // Null or empty lists return before any database call; errors go to the debug log rather
        // than the error log.
        if (list == null || list.isEmpty())
            return;
        try {
            db.saveOrUpdate(list);
        } catch (DbException e) {
            LogUtil.d(e.getMessage(), e);
        }
    }

    /**
     * 根据id查找单个数据
     */
    @Override
    public T findById(Object id) {
        // Null both when no row has this id and when the lookup fails, and the return value cannot
        // tell the two apart.
        T result = null;
        try {
            result = db.findById(entityClass, id);
        } catch (DbException e) {
            LogUtil.d(e.getMessage(), e);
        }
        return result;

    }

    /**
     * 计算总数
     */
    @Override
    public Long countAll() {
        // Starts at 0, so a failed count returns the same value as an empty table.
        Long result = 0L;
        try {
            result = db.selector(entityClass).count();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Long count(String key, String value) {
        Long result = 0L;
        try {
            result = db.selector(entityClass).where(key, "=", value).count();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 根据单个字段, 查找数据
     */
    @Override
    public T findByKey(String key, String value) {
        T result = null;
        try {
            // Only the first matching row is returned with no ordering applied, so when several
            // rows share the value which one comes back is not fixed here.
            result = db.selector(entityClass).where(key, "=", value)
                    .findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void deleteByKey(String key, Object value) {
        try {
            // Removes every row whose key column equals value, not just one.
            WhereBuilder b = WhereBuilder.b(key, "=", value);
            db.delete(entityClass, b);
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // Skips a null manager; an IOException on close is printed, not rethrown.
        if (db!=null){
            try {
                db.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
