/*
 * Binds BaseDao to Doctors so every inherited query and write uses that table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.Doctors;

import java.io.Serializable;

public class DoctorDao extends BaseDao<Doctors, Serializable> {

    public DoctorDao(Context context) {
        super(context);
    }
}
