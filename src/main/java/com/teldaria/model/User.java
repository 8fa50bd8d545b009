/*
 * Public-field holder for one account record: id, names, credentials, login details, token and
 * status.
 */
package com.teldaria.model;

public class User {

    public int userId;
    public String username;
    public String password;
    public String loginName;
    public int loginType;
    public String loginDate;
    public String token;
    public int status;

    @Override
    public String toString() {
        // Prints every field except status, with the password and token included.
        return "User [userID=" + userId + ", username="
                + username + ", password=" + password + ", loginName="
                + loginName + ", loginType=" + loginType + ", loginDate="
                + loginDate + ", token=" + token + "]";
    }
}
