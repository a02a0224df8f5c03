/*
 * Gson-mapped profile of a user, with each exposed field bound to its snake_case JSON key, such as
 * avatar_url.
 */
package com.pelmezo.android.fullcloud.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile{
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("account_id")
    public String accountId;
    @Expose
    @SerializedName("email")
    public String email;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("avatar_url")
    public String avatarUrl;
    @Expose
    @SerializedName("important")
    public boolean important;
    public boolean selected;
}
