/*
 * Maps a user reply from the server onto a local user row. The JSON constructor copies each known
 * key into the field of the same name, and the no-argument constructor is there for the ORM to
 * rebuild rows. Every field but userId is kept as text, even numeric ones such as age, weight and
 * height. There are no setters, so a stored user changes only by being built again from a new
 * reply.
 */
package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A user of the account: the signed-in user or one of the family members, as the server sends
 * it. Stored locally by UserDao, one row per userId.
 */
@Table(name = "user")
public class User {
    /**
     * The server's id is the key, not a database-made one, so saving a user whose id is already
     * stored overwrites that row.
     */
    @Column(name = "userId", isId = true, autoGen = false)
    private long userId;
    @Column(name = "realName")
    private String realName;
    @Column(name = "mobile")
    private String mobile;
    @Column(name = "head")
    private String head;
    @Column(name = "age")
    private String age;
    @Column(name = "sex")
    private String sex;
    @Column(name = "birthday")
    private String birthday;
    @Column(name = "weight")
    private String weight;
    @Column(name = "height")
    private String height;
    @Column(name = "province")
    private String province;
    @Column(name = "city")
    private String city;
    @Column(name = "district")
    private String district;
    @Column(name = "community")
    private String community;
    @Column(name = "communityId")
    private String communityId;
    @Column(name = "parentTag")
    private String parentTag;
    @Column(name = "contactInfo")
    private String contactInfo;
    @Column(name = "identityCard")
    private String identityCard;

    public User() {
    }

    /**
     * userId is required (a number or numeric text, also a Gson Double such as 123.0); the other
     * keys default to "".
     */
    public User(JSONObject o) throws JSONException {
        // getLong throws when userId is missing or not a number, so a reply without it fails the
        // whole constructor instead of giving a user with id 0.
        userId = o.getLong("userId");
        realName = o.optString("realName");
        mobile = o.optString("mobile");
        head = o.optString("head");
        // optString turns any value into text: {"age":30} becomes "30", and a missing key becomes
        // "".
        age = o.optString("age");
        sex = o.optString("sex");
        birthday = o.optString("birthday");
        weight = o.optString("weight");
        height = o.optString("height");
        province = o.optString("province");
        city = o.optString("city");
        district = o.optString("district");
        community = o.optString("community");
        communityId = o.optString("communityId");
        parentTag = o.optString("parentTag");
        contactInfo = o.optString("contactInfo");
        // identityCard is copied as given, like the other fields; its form is not checked here.
        identityCard = o.optString("identityCard");
    }

    public long getUserId() {
        return userId;
    }

    public String getRealName() {
        return realName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getHead() {
        return head;
    }

    public String getAge() {
        return age;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getWeight() {
        return weight;
    }

    public String getHeight() {
        return height;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getCommunity() {
        return community;
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getParentTag() {
        return parentTag;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public String getIdentityCard() {
        return identityCard;
    }
}
