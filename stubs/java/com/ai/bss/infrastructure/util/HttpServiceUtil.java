// Stand-in for the platform framework's HttpServiceUtil (module not available here).
package com.ai.bss.infrastructure.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpServiceUtil {

    public static String sendGet(String url, Map<String, String> headers, Charset charset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach((name, value) -> {
            if (value != null) {
                connection.setRequestProperty(name, value);
            }
        });
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), charset);
        }
    }
}
