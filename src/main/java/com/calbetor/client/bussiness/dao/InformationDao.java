/*
 * Binds BaseDao to Information so every inherited database method targets that entity's table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.Information;

import java.io.Serializable;

public class InformationDao extends BaseDao<Information, Serializable> {
    public InformationDao(Context context) {
        super(context);
    }
}
