// Stand-in for the platform framework's BaseException (module not available here).
package com.ai.abc.exception;

public class BaseException extends RuntimeException {

    public BaseException(String message) {
        super(message);
    }
}
