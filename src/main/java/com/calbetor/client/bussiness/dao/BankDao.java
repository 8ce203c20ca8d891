/*
 * Binds BaseDao to Bank so every inherited database method targets that entity's table.
 */
package com.calbetor.client.bussiness.dao;

import android.content.Context;

import com.calbetor.client.bussiness.bean.Bank;

import java.io.Serializable;

public class BankDao extends BaseDao<Bank, Serializable> {

    public BankDao(Context context) {
        super(context);
    }
}
