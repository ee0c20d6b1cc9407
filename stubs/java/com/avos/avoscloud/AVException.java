/*
 * Stand-in for LeanCloud's AVException: why a file operation of the AVFile replacement failed.
 */
package com.avos.avoscloud;

public class AVException extends Exception {
    public AVException(String message) {
        super(message);
    }
}
