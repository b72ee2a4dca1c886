/*
 * Boots the Spring application with caching, scheduling, async execution, JPA repositories and MVC
 * enabled across the com.ai packages, and registers a registration bean for the IotSecFilter
 * servlet filter and a WebSocket endpoint exporter. The four @Value fields come from configuration
 * and are handed to the filter as init parameters, which the filter reads back from its
 * FilterConfig on every request. Each property falls back to the literal "Empty" when it is unset.
 * main fixes the JVM default time zone before Spring starts.
 */
package com.ai.bss.dmp;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@SpringBootApplication(scanBasePackages = "com.ai")
@EnableCaching
@Configuration
@ComponentScan(basePackages = "com.ai")
@EntityScan(basePackages = "com.ai")
@EnableScheduling
@EnableJpaRepositories(basePackages = { "com.ai" })
@EnableWebMvc
@EnableAsync
public class DmpApplication {
    private static final Logger log = LoggerFactory.getLogger(DmpApplication.class);

    @Value("${uspa.noauth.path:Empty}")
    private String USPA_NOT_AUTH_PATH;
    
    @Value("${iot.sec.userInfoUrl:Empty}")
    private String USERINFO_URL;
    
    @Value("${iot.sec.listPrivEntity:Empty}")
    private String LIST_PRIVENTITY_URL;
    
    // The filter turns authentication off only when this is exactly "false", so the "Empty"
    // default leaves authentication on.
    @Value("${authenticating.enable:Empty}")
    private String AUTHENTICATING_ENABLE;
    @Bean
    public FilterRegistrationBean myFilter() {
           FilterRegistrationBean registrationBean = new FilterRegistrationBean();
           
           registrationBean.setFilter(new IotSecFilter());
           
           // These keys must match the names IotSecFilter passes to getInitParameter, or the
           // filter sees null for that setting.
           Map initParameters = new HashMap();
           initParameters.put("ALLOWPATH", USPA_NOT_AUTH_PATH);
           initParameters.put("userInfoUrl",USERINFO_URL);
           initParameters.put("listPrivEntityUrl",LIST_PRIVENTITY_URL);
           initParameters.put("authenticatingEnable",AUTHENTICATING_ENABLE);
           registrationBean.setInitParameters(initParameters);
           return registrationBean;
    }

    // Registers the beans annotated with @ServerEndpoint with the standard WebSocket container.
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }

    public static void main(String[] args) {
        // Set before run so that date handling during startup and afterwards uses this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        SpringApplication.run(DmpApplication.class, args);
    }
}
