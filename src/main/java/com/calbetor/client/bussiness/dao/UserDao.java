/*
 * Binds BaseDao to User so every inherited query and write uses that table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.User;

import java.io.Serializable;

public class UserDao extends BaseDao<User, Serializable> {

    public UserDao(Context context) {
        super(context);
    }
}
