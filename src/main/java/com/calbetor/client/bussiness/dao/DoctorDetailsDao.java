/*
 * Binds BaseDao to DoctorDetails, so all inherited queries and writes run against that entity's
 * table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.DoctorDetails;

import java.io.Serializable;

public class DoctorDetailsDao extends BaseDao<DoctorDetails, Serializable> {

    public DoctorDetailsDao(Context context) {
        super(context);
    }
}
