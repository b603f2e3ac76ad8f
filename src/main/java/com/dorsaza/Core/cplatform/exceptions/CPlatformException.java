/*
 * A checked base exception for platform errors that carries only a message.
 */
package com.dorsaza.core.cplatform.exceptions;

/**
 * 平台异常。
 */
public class CPlatformException extends Exception {
    public CPlatformException(String message) {
        super(message);
    }
}
