/*
 * Checked failure of an object manager lookup or instantiation, with its cause.
 */
package com.selnolia.api.objmgr;

public class ObjMgrException extends Exception {

    public ObjMgrException(String message, Throwable cause) {
        super(message, cause);
    }
}
