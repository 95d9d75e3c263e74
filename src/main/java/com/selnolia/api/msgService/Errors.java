/*
 * Collects Error objects for a ReplyMessage; getErrors returns the live list, which isErrorReply
 * tests for emptiness.
 */
package com.selnolia.api.msgService;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of an error reply, in their order.
 */
public class Errors {

    private List<Error> errors = new ArrayList<Error>();

    public void add(Error error) {
        errors.add(error);
    }

    public List<Error> getErrors() {
        return errors;
    }
}
