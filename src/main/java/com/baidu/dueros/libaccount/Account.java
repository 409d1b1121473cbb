package com.baidu.dueros.libaccount;

/**
 * The signed-in account. The user's BDUSS and name are kept from the sign-in of LoginActivity until
 * they are cleared.
 */
public class Account {
    private static final Account INSTANCE = new Account();

    private volatile String userBduss;
    private volatile String userName;

    public static Account getInstance() {
        return INSTANCE;
    }

    public void setUserBduss(String bduss, String name) {
        userBduss = bduss;
        userName = name;
    }

    /** The signed-in user's BDUSS, or null when nobody is signed in. */
    public String getUserBduss() {
        return userBduss;
    }

    public String getUserName() {
        return userName;
    }

    public void clearUserBduss() {
        userBduss = null;
        userName = null;
    }
}
