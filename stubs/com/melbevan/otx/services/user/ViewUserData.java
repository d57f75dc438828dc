// Stand-in for the host's view of the logged-in user.
package com.melbevan.otx.services.user;

public class ViewUserData {

    private final String id;

    public ViewUserData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
