/*
 * Holds the user name, password and optional locale sent with a request, and writes them as a
 * RemoteUser element.
 */
package com.selnolia.api.msgService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The user on whose behalf a request is sent.
 */
public class RemoteUser {

    private String userName;
    private String password;
    private String userLocale;

    public RemoteUser(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void setUserLocale(String userLocale) {
        this.userLocale = userLocale;
    }

    /**
     * Children come as UserName, Password, Locale. The password is written as plain element text,
     * and a null field is left out.
     */
    Element toElement(Document doc) {
        Element e = doc.createElement("RemoteUser");
        RequestMessage.appendText(e, "UserName", userName);
        RequestMessage.appendText(e, "Password", password);
        RequestMessage.appendText(e, "Locale", userLocale);
        return e;
    }
}
