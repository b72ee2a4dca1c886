/*
 * Exposes files from a configured location under a configured URL pattern, with content-hash
 * versioned URLs for every path.
 */
package com.ai.bss.dmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.ContentVersionStrategy;
import org.springframework.web.servlet.resource.VersionResourceResolver;

@Configuration
public class StaticMvcConfigurerAdapter implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(StaticMvcConfigurerAdapter.class);

    @Value("${image_folder:Empty}")
    private String imageFolder;

    @Value("${image_path:Empty}")
    private String imagePath;
    
    @Value("${image_url:Empty}")
    private String imageUrl;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The resolver strips a content hash from the requested path and checks it against the
        // file's actual content.
        VersionResourceResolver versionResourceResolver = new VersionResourceResolver().addVersionStrategy(
                new ContentVersionStrategy(), "/**");

        log.debug("imageUrl : "+imageUrl+"\n imagePath: "+imagePath);
        
        // resourceChain(false) turns off caching of resolved resources. If the properties are
        // unset, the handler is registered with the pattern and location "Empty".
        registry.addResourceHandler(imageUrl).addResourceLocations(imagePath)
                .resourceChain(false).addResolver(versionResourceResolver);

        WebMvcConfigurer.super.addResourceHandlers(registry);
    }
}
