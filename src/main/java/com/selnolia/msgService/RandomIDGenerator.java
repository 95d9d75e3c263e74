/*
 * IDGenerator backed by SecureRandom; init must run before generateID, otherwise random is still
 * null.
 */
package com.selnolia.msgService;

import com.selnolia.api.msgService.IDGenerator;

import java.security.SecureRandom;

/**
 * Message IDs drawn at random from the positive longs.
 */
public class RandomIDGenerator implements IDGenerator {

    private SecureRandom random;

    public void init() {
        random = new SecureRandom();
    }

    public String generateID() {
        // The mask clears the sign bit, so results range from 0 to Long.MAX_VALUE and never carry
        // a minus sign.
        return String.valueOf(random.nextLong() & Long.MAX_VALUE);
    }
}
