/*
 * Contract for message ID sources: call init once, then generateID for each request.
 */
package com.selnolia.api.msgService;

/**
 * Generates the message IDs of request messages.
 */
public interface IDGenerator {

    void init();

    String generateID();
}
