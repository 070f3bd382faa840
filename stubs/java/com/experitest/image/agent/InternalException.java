package com.experitest.image.agent;

/**
 * Stand-in for the maker's unchecked error with a code.
 */
public class InternalException extends RuntimeException {

    private final String code;

    public InternalException(Throwable cause, String message, String code) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
