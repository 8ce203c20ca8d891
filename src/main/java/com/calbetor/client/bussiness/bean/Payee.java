/*
 * Maps one payee to a row of the local payee table: bank, card number and holder name, filled
 * through setters and read back by getters.
 */
package com.calbetor.client.bussiness.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 收款人, stored after a withdrawal the server accepted.
 */
@Table(name = "payee")
public class Payee {

    /**
     * The key is numbered by the database and has no accessor, so callers tell payees apart only
     * by their other fields.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "bankName")
    private String bankName;//开户行
    @Column(name = "cardNumber")
    private String cardNumber;//卡号
    @Column(name = "userName")
    private String userName;//收款人姓名

    public Payee() {
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
