/*
 * Binds BaseDao to Tag so every inherited query and write uses the tag table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.Tag;

import java.io.Serializable;

public class TagDao extends BaseDao<Tag, Serializable> {

    public TagDao(Context context) {
        super(context);
    }
}
