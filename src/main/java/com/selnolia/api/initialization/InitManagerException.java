package com.selnolia.api.initialization;

/**
 * Thrown when an Initable can't be initialized.
 */
public class InitManagerException extends Exception {
}
