/*
 * Sends requests through MockMvc to a standalone controller whose single GET endpoint throws one
 * of three exceptions, chosen by the path, with GlobalExceptionHandler as the only controller
 * advice. Each case is expected to be answered with HTTP 200 and a JSON body holding code "500"
 * and the exception's message.
 */
package com.ai.bss.dmp.config;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ai.abc.exception.BaseException;

import org.apache.kafka.common.errors.ApiException;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

class GlobalExceptionHandlerTest {

    /**
     * The class is static so that it can be created without an outer test instance.
     */
    @RestController
    static class ThrowingController {

        @GetMapping("/throw/{kind}")
        String fail(@PathVariable String kind) {
            // The three cases cover the platform's BaseException, Kafka's ApiException and,
            // through default, any other runtime exception.
            switch (kind) {
                case "base":
                    throw new BaseException("base failed");
                case "kafka":
                    throw new ApiException("kafka failed");
                default:
                    throw new IllegalStateException("other failed");
            }
        }
    }

    @Test
    void eachExceptionIsAnsweredWithAnErrorResponseResult() throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new ThrowingController())
                .setControllerAdvice(new GlobalExceptionHandler()).build();

        // Status 200 is expected even on failure, because the error is reported in the body's code
        // field.
        for (String kind : new String[] {"base", "kafka", "other"}) {
            mvc.perform(get("/throw/" + kind))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.code").value("500"))
                    .andExpect(jsonPath("$.message").value(kind + " failed"));
        }
    }
}
