/*
 * Catches exceptions thrown from controller handling, logs them, and returns a ResponseResult
 * error carrying the exception message.
 */
package com.ai.bss.dmp.config;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.ResponseResult;

import org.apache.kafka.common.errors.ApiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@ControllerAdvice
@RestController
public class GlobalExceptionHandler {
	private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Spring chooses the most specific matching handler, so BaseException lands here rather than
     * in the Exception fallback.
     */
    @ExceptionHandler(value = BaseException.class)//使用@ExceptionHandler注解指明异常处理类型
    @ResponseStatus(HttpStatus.OK)//这里状态码改为成功。
    @ResponseBody
    public ResponseResult baseExceptionHandler(BaseException exception) {
    	log.error("BaseException:", exception);
        return ResponseResult.error(exception.getMessage());
    }
    
    /**
     * This is the fallback for every other exception. Because the status stays 200, callers must
     * check the ResponseResult body to see the failure.
     */
    @ExceptionHandler(value = Exception.class)//使用@ExceptionHandler注解指明异常处理类型
    @ResponseStatus(HttpStatus.OK)//这里状态码改为成功。
    @ResponseBody
    public ResponseResult exceptionHandler(Exception exception) {
        log.error("exception:", exception);
        return ResponseResult.error(exception.getMessage());
    }
    
    @ResponseBody
    @ExceptionHandler(ApiException.class)
    public ResponseResult handle(ApiException exception) {
    	log.error("ApiException:", exception);
        return ResponseResult.error(exception.getMessage());
    }
}
