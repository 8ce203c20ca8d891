/*
 * Binds BaseDao to Payee so every inherited query and write uses that table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.Payee;

import java.io.Serializable;

public class PayeeDao extends BaseDao<Payee, Serializable> {

    public PayeeDao(Context context) {
        super(context);
    }
}
