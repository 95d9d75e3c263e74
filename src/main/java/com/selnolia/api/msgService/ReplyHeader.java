package com.selnolia.api.msgService;

/**
 * The ReplyHeader of a reply message. The format gives it no content.
 */
public class ReplyHeader {
}
