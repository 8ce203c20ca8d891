package com.calbetor.client.bussiness.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 资讯, the entity of InformationDao. Nothing reads or writes its rows yet, so it holds only the
 * row id.
 */
@Table(name = "information")
public class Information {

    @Column(name = "id", isId = true)
    private int id;

    public Information() {
    }
}
