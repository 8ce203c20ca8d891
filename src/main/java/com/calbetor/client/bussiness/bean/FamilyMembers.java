package com.calbetor.client.bussiness.bean;

import java.io.Serializable;

/**
 * 家庭成员. Passed back in a result Bundle under "familyMembers"; its presence asks the list to
 * reload.
 */
public class FamilyMembers implements Serializable {
    private static final long serialVersionUID = 1L;

    public FamilyMembers() {
    }
}
