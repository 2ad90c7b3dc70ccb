package com.code.eparse;

/**
 * A cartridge image that cannot be loaded: no iNES mark, or a board number that no board serves.
 */
public class DecodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecodeException(String message) {
        super(message);
    }
}
