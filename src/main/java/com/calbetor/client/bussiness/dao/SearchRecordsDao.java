/*
 * Binds BaseDao to SearchRecords, so inherited queries and writes run against the serch_records
 * table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.SearchRecords;

import java.io.Serializable;

public class SearchRecordsDao extends BaseDao<SearchRecords, Serializable> {

    public SearchRecordsDao(Context context) {
        super(context);
    }
}
