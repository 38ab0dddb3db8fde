package com.dorlaro;

import java.util.List;

/**
 * Claims of the user's JWT, as Utility.getDecodeJWT reads them from its middle part.
 */
public class UserData {

    /**
     * Gson maps the claim keys onto these field names, so renaming a field stops that claim from
     * being read.
     */
    private String user_name;

    private String clinic;

    private List<String> roles;

    public String getUser_name() {
        return user_name;
    }

    public String getClinic() {
        return clinic;
    }

    public List<String> getRoles() {
        return roles;
    }
}
