/*
 * Holds one user's profile: identity and contact fields, counts, membership state, daily practice
 * info and a group of wechat display fields, each with a plain getter and setter and no
 * validation. Status and flag fields are ints whose values are not fixed here, so any range rule
 * lives with the code that reads them. Being Serializable with a pinned serialVersionUID, an
 * instance can be written and read back with standard Java serialization.
 */
package com.lanlatro.aipeilian.bean;

import java.io.Serializable;

public class UserBean implements Serializable {
    /**
     * Pinned at 1, so Java serialization keeps reading older data after fields are added or
     * removed, with new fields left at their defaults; changing the value makes previously
     * serialized instances fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 1;
    /**
     * Kept as a String, so no date format is enforced here and any parsing is left to callers.
     */
    private String birth;
    private String cellphone;
    private String chatIcon;
    /**
     * classStatus, memberStatus, openStatus, portraitFlag and sex are plain ints, and no allowed
     * values are defined in this class.
     */
    private int classStatus;
    /**
     * couponPoint, crystalCount, goldCount and orderPoint accept any int, including negatives;
     * nothing here adds to them, so overflow can only come from the caller's arithmetic.
     */
    private int couponPoint;
    private int crystalCount;
    private int goldCount;
    private String headIcon;
    /**
     * id is a long and uuid a separate String, and nothing here keeps the two consistent.
     */
    private long id;
    private int memberLevel;
    private String memberMsg;
    private String memberNote;
    private int memberStatus;
    private int openStatus;
    private int orderPoint;
    private int portraitFlag;
    private int sex;
    /**
     * todayPracticeFlag is an int and todayPracticeInfo free text, stored independently, so a flag
     * may be set while the text is null.
     */
    private int todayPracticeFlag;
    private String todayPracticeInfo;
    private String userName;
    private String uuid;
    /**
     * The eight wechat fields are independent; wechatShow and wechatType are ints with no values
     * defined here.
     */
    private String wechat;
    private String wechatName;
    private String wechatQrCode;
    private int wechatShow;
    private String wechatTips;
    private String wechatTitle;
    private int wechatType;

    public String getBirth() {
        return this.birth;
    }

    public String getCellphone() {
        return this.cellphone;
    }

    public String getChatIcon() {
        return this.chatIcon;
    }

    public int getClassStatus() {
        return this.classStatus;
    }

    public int getCouponPoint() {
        return this.couponPoint;
    }

    public int getCrystalCount() {
        return this.crystalCount;
    }

    public int getGoldCount() {
        return this.goldCount;
    }

    public String getHeadIcon() {
        return this.headIcon;
    }

    public long getId() {
        return this.id;
    }

    public int getMemberLevel() {
        return this.memberLevel;
    }

    public String getMemberMsg() {
        return this.memberMsg;
    }

    public String getMemberNote() {
        return this.memberNote;
    }

    public int getMemberStatus() {
        return this.memberStatus;
    }

    public int getOpenStatus() {
        return this.openStatus;
    }

    public int getOrderPoint() {
        return this.orderPoint;
    }

    public int getPortraitFlag() {
        return this.portraitFlag;
    }

    public int getSex() {
        return this.sex;
    }

    public int getTodayPracticeFlag() {
        return this.todayPracticeFlag;
    }

    public String getTodayPracticeInfo() {
        return this.todayPracticeInfo;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getWechat() {
        return this.wechat;
    }

    public String getWechatName() {
        return this.wechatName;
    }

    public String getWechatQrCode() {
        return this.wechatQrCode;
    }

    public int getWechatShow() {
        return wechatShow;
    }

    public String getWechatTips() {
        return wechatTips;
    }

    public String getWechatTitle() {
        return this.wechatTitle;
    }

    public int getWechatType() {
        return this.wechatType;
    }

    /**
     * Stores any string, including null or empty, without a format check.
     */
    public void setBirth(String birth) {
        this.birth = birth;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public void setChatIcon(String chatIcon) {
        this.chatIcon = chatIcon;
    }

    public void setClassStatus(int classStatus) {
        this.classStatus = classStatus;
    }

    public void setCouponPoint(int couponPoint) {
        this.couponPoint = couponPoint;
    }

    public void setCrystalCount(int crystalCount) {
        this.crystalCount = crystalCount;
    }

    public void setGoldCount(int goldCount) {
        this.goldCount = goldCount;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMemberLevel(int memberLevel) {
        this.memberLevel = memberLevel;
    }

    public void setMemberMsg(String memberMsg) {
        this.memberMsg = memberMsg;
    }

    public void setMemberNote(String memberNote) {
        this.memberNote = memberNote;
    }

    public void setMemberStatus(int memberStatus) {
        this.memberStatus = memberStatus;
    }

    public void setOpenStatus(int openStatus) {
        this.openStatus = openStatus;
    }

    public void setOrderPoint(int orderPoint) {
        this.orderPoint = orderPoint;
    }

    public void setPortraitFlag(int portraitFlag) {
        this.portraitFlag = portraitFlag;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setTodayPracticeFlag(int todayPracticeFlag) {
        this.todayPracticeFlag = todayPracticeFlag;
    }

    public void setTodayPracticeInfo(String todayPracticeInfo) {
        this.todayPracticeInfo = todayPracticeInfo;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public void setWechatName(String wechatName) {
        this.wechatName = wechatName;
    }

    public void setWechatQrCode(String wechatQrCode) {
        this.wechatQrCode = wechatQrCode;
    }

    public void setWechatShow(int wechatShow) {
        this.wechatShow = wechatShow;
    }

    public void setWechatTips(String wechatTips) {
        this.wechatTips = wechatTips;
    }

    public void setWechatTitle(String wechatTitle) {
        this.wechatTitle = wechatTitle;
    }

    /**
     * Like every setter here, stores the int as given; an out-of-range value is only caught, if at
     * all, by the code that reads it.
     */
    public void setWechatType(int wechatType) {
        this.wechatType = wechatType;
    }
}
