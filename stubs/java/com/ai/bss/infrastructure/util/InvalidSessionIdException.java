// Stand-in for the platform framework's InvalidSessionIdException (module not available here).
package com.ai.bss.infrastructure.util;

import com.ai.abc.exception.BaseException;

public class InvalidSessionIdException extends BaseException {

    public InvalidSessionIdException(String code, String message) {
        super(message);
    }
}
