/*
 * Stores one selectable account as a row of the select_account table, holding a real name, an
 * account text and a user id, all as strings, with id as the table key. The class only reads and
 * writes these fields and is Serializable so instances can be passed whole.
 */
package com.calbetor.client.bussiness.bean;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 账户
 */
@Table(name = "select_account")
public class SelectAccount  implements Serializable {
	private static final long serialVersionUID = 1L;
	@Column(name = "id", isId = true)
	private int id;
	@Column(name = "realName")
	private String realName;
	@Column(name = "accounts")
	private String accounts;
	/**
	 * Text here, while SearchRecords keeps its userId as a long.
	 */
	@Column(name = "userId")
	private String userId;
	/**
	 * 获得数据库id
	 */
	public int getId() {
		return id;
	}
	/**
	 * 设置数据库id
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * 获得真实姓名
	 */
	public String getRealName() {
		return realName;
	}
	/**
	 * 设置真实姓名
	 */
	public void setRealName(String realName) {
		this.realName = realName;
	}
	/**
	 * 获得开户行
	 */
	public String getAccounts() {
		return accounts;
	}
	/**
	 * 设置开户行
	 */
	public void setAccounts(String accounts) {
		this.accounts = accounts;
	}
	/**
	 * 获得serialVersionUID
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

}
