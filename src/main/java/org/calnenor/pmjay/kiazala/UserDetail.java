package org.calnenor.pmjay.kiazala;

/** The logged-in user, as the app's login hands it over. */
public class UserDetail {
    private final String loginId, name;
    private final boolean testUser;

    public UserDetail(String loginId, String name, boolean testUser) {
        this.loginId = loginId;
        this.name = name;
        this.testUser = testUser;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getName() {
        return name;
    }

    public boolean isTestUser() {
        return testUser;
    }
}
