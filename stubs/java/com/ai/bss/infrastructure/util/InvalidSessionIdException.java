// Stand-in for the platform framework's InvalidSessionIdException (module not available here).
package com.ai.bss.infrastructure.util;

import com.ai.abc.exception.BaseException;

public class InvalidSessionIdException extends BaseException {

    private final String code;

    public InvalidSessionIdException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
