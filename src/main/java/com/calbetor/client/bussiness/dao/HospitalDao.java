/*
 * Binds BaseDao to Hospital so every inherited database method targets that entity's table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.Hospital;

import java.io.Serializable;

public class HospitalDao extends BaseDao<Hospital, Serializable> {

    public HospitalDao(Context context) {
        super(context);
    }
}
