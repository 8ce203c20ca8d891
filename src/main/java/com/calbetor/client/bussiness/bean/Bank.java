package com.calbetor.client.bussiness.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A bank offered for cash withdrawal, from the portal's bank list. Its name is also the base name
 * of its logo file.
 */
@Table(name = "bank")
public class Bank {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "iconName")
    private String iconName;

    public Bank() {
    }

    public Bank(String iconName) {
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }
}
