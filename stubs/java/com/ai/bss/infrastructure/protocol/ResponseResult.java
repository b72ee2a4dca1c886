// Stand-in for the platform framework's ResponseResult (module not available here).
package com.ai.bss.infrastructure.protocol;

public class ResponseResult {

    private final String code;

    private final String message;

    private ResponseResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ResponseResult error(String message) {
        return new ResponseResult("500", message);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
