/*
 * Mutable settings for one request, read through getters by MsgService implementations; clone
 * gives each request its own copy. Every field except timeout and attributes is a plain string.
 * encoding starts as UTF-8 and timeout starts at 0.
 */
package com.selnolia.api.msgService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a MsgService needs to know about one request: its type, where it goes, the remote user and
 * the message categories. Every setter takes a String, so the context can be set from properties.
 */
public class MsgContext implements Cloneable {

    private String messageType;
    private String msgURL;
    private int timeout;
    private String contentType;
    private String encoding = "UTF-8";
    private String remoteUserName;
    private String remotePassword;
    private String locale;
    private String sourceMsgCategory;
    private String messageCategory;
    private String queueName;
    /**
     * Insertion-ordered; setting an existing name replaces its value in its first position.
     */
    private LinkedHashMap attributes = new LinkedHashMap();

    /**
     * The clone gets its own attribute map.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone cannot fail here because the class implements Cloneable. It copies field
        // references, which is enough for the immutable strings and the int.
        MsgContext copy = (MsgContext)super.clone();
        // Without this line the clone and the original would share one map, and setAttribute on
        // either would change both.
        copy.attributes = new LinkedHashMap(attributes);
        return copy;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMsgURL() {
        return msgURL;
    }

    public void setMsgURL(String msgURL) {
        this.msgURL = msgURL;
    }

    /**
     * In milliseconds; 0 means unset.
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        // The text is trimmed before parsing, so " 5000 " gives 5000. Null throws
        // NullPointerException, and non-numeric text throws NumberFormatException.
        this.timeout = Integer.parseInt(timeout.trim());
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getRemoteUserName() {
        return remoteUserName;
    }

    public void setRemoteUserName(String remoteUserName) {
        this.remoteUserName = remoteUserName;
    }

    public String getRemotePassword() {
        return remotePassword;
    }

    public void setRemotePassword(String remotePassword) {
        // Stored and returned exactly as given.
        this.remotePassword = remotePassword;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getSourceMsgCategory() {
        return sourceMsgCategory;
    }

    public void setSourceMsgCategory(String sourceMsgCategory) {
        this.sourceMsgCategory = sourceMsgCategory;
    }

    public String getMessageCategory() {
        return messageCategory;
    }

    public void setMessageCategory(String messageCategory) {
        this.messageCategory = messageCategory;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * The attributes in the order they were first set.
     */
    public Map getAttributes() {
        // The live map is returned, so changes made through it reach this context but not clones
        // made earlier.
        return attributes;
    }
}
