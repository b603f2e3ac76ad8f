package com.dorsaza.core.cplatform.exceptions;

/**
 * 通信异常: a failure the remote side reported, with its status code.
 */
public class CPlatformCommunicationException extends CPlatformException {
    public final int StatusCode;

    public CPlatformCommunicationException(String message, int statusCode) {
        super(message);
        StatusCode = statusCode;
    }
}
