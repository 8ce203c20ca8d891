/*
 * Binds BaseDao to SelectAccount, so inherited queries and writes run against the select_account
 * table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.SelectAccount;

import java.io.Serializable;

public class SelectAccountDao extends BaseDao<SelectAccount, Serializable> {

    public SelectAccountDao(Context context) {
        super(context);
    }
}
