/*
 * Binds BaseDao to AddressManagement, so all inherited queries and writes run against that
 * entity's table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.AddressManagement;

import java.io.Serializable;

public class AddressManagementDao extends BaseDao<AddressManagement, Serializable> {

    public AddressManagementDao(Context context) {
        super(context);
    }
}
