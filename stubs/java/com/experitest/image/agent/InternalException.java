package com.experitest.image.agent;

/**
 * Stand-in for the maker's unchecked error; the code it is given is not kept.
 */
public class InternalException extends RuntimeException {

    public InternalException(Throwable cause, String message, String code) {
        super(message, cause);
    }
}
