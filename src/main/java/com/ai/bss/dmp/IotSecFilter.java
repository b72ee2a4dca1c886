/*
 * Authenticates each request by its "accessToken" header against a remote user-info service, then
 * loads the user's privileged devices and organizations from a second service and stores them in a
 * session keyed by the token. init must run before doFilter, because doFilter reads its four
 * settings from the stored FilterConfig on every call. A request passes straight through when
 * authentication is disabled or its path is allowed. Otherwise a failed lookup raises
 * InvalidSessionIdException with code "10001". Forwarded requests always go through a
 * HeaderMapRequestWrapper, and on the allowed-path and authenticated routes the token is copied
 * into it as a "token" header.
 */
package com.ai.bss.dmp;

import com.ai.bss.infrastructure.util.HeaderMapRequestWrapper;
import com.ai.bss.infrastructure.util.HttpServiceUtil;
import com.ai.bss.infrastructure.util.InvalidSessionIdException;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UrlPathHelper;

public class IotSecFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(IotSecFilter.class);

    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    private UrlPathHelper urlPathHelper = new UrlPathHelper();

    private FilterConfig config;
    
    private String SESSION_ID = "session_id";
    
    private String SESSION_ID_2 = "session-id";
    
    private String SIGN = "sign";

    /**
     * Maps each header name to getHeader's value, which is the first value when a header is
     * repeated.
     */
    private Map<String,String> getHeadKeyAndValue(HttpServletRequest httpRequest){
        Map<String,String> header =  new HashMap<String,String>();
        for(Enumeration<String> headerNames = httpRequest.getHeaderNames(); headerNames.hasMoreElements();){
            String nextElement = headerNames.nextElement();
            header.put(nextElement,httpRequest.getHeader(nextElement));
        }
        return header;
    }
    
    /**
     * Returns null when the header is absent, and nothing here rejects a missing token before the
     * remote calls.
     */
    public static String getToken(HttpServletRequest httpServletRequest) {
        return getHeaderValue(httpServletRequest,"accessToken");
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        String requestUri = httpServletRequest.getRequestURI();

        log.debug("requestUri DEBUG::::::::::::::::::" + requestUri);

        String accessToken = getToken(httpServletRequest);
        
        HeaderMapRequestWrapper requestWrapper = new HeaderMapRequestWrapper(httpServletRequest);

        // These are read per request from the stored config rather than cached in init.
        String ALLOW_PATH = this.config.getInitParameter("ALLOWPATH");

        String USERINFO_URL = this.config.getInitParameter("userInfoUrl");

        String LIST_PRIVENTITY_URL = this.config.getInitParameter("listPrivEntityUrl");
        
        String AUTHENTICATING_ENABLE = this.config.getInitParameter("authenticatingEnable");
        
        // On this route the wrapper is forwarded without the "token" header being added.
        if ("false".equals(AUTHENTICATING_ENABLE)){
        	filterChain.doFilter(requestWrapper, response);
        	return ;
        }
        

        // Requests whose URI equals or matches one of the ';'-separated allowed paths skip authentication
        boolean allowed = false;
        // When the parameter is missing, every request goes through remote authentication.
        if (ALLOW_PATH != null) {
            // Compares the URI as decoded by UrlPathHelper, not the raw getRequestURI value logged
            // above.
            String matchUri = urlPathHelper.getRequestUri(httpServletRequest);
            String[] allowPaths = ALLOW_PATH.split(";");
            for (int i = 0; i < allowPaths.length; i++) {
                if (allowPaths[i] != null && !"".equals(allowPaths[i]) && matchUri.equals(allowPaths[i])) {
                    allowed = true;
                }

            }
            for (String url : allowPaths) {
                if (antPathMatcher.match(url, matchUri)) {
                    allowed = true;
                }
            }
            if (allowed) {
                requestWrapper.addHeader("token",accessToken);
                filterChain.doFilter(requestWrapper, response);
                return;
            }
        }

        Map<String,String> headerMap = new HashMap<String,String>();
        headerMap.put("accessToken", accessToken);
        
        // This is the first remote call: it sends the token as an "accessToken" header, and the
        // body is decoded with the platform default charset.
        String responseStr = HttpServiceUtil.sendGet(USERINFO_URL, headerMap,
        		Charset.defaultCharset());
        JSONObject responseObj = JSONObject.parseObject(responseStr);
        IotSecSessionUser iotSecSessionUser = new IotSecSessionUser();
        String userId = "";
        if (responseObj != null) {
            // Any code other than "200" aborts the request with the service's own message.
            if (!responseObj.getString("code").equals("200")) {
                log.error("requestUri ERROR::::::::::::::::::" + requestUri);
                throw new InvalidSessionIdException("10001", responseObj.getString("message"));

            }
            JSONObject dataObj = responseObj.getJSONObject("data");
            // Admin is set only when data.admin is the string "true", so a missing or other value
            // yields false.
            if ("true".equals(dataObj.getString("admin"))){
                iotSecSessionUser.setIsAdmin(true);
            }else {
                iotSecSessionUser.setIsAdmin(false);
            }
            userId = dataObj.getString("userId");
            iotSecSessionUser.setUserId(userId);
            iotSecSessionUser.setUserName(dataObj.getString("username"));
            iotSecSessionUser.setOrgId(dataObj.getString("organizeId"));
            iotSecSessionUser.setAccessToken(accessToken);
            iotSecSessionUser.setOrgName(dataObj.getString("organizeName"));
            // The privilege lookup reuses the same token header map.
            responseStr = HttpServiceUtil.sendGet(LIST_PRIVENTITY_URL, headerMap,
            		Charset.defaultCharset());
            responseObj = JSONObject.parseObject(responseStr);
            // If this call fails or its code is not "200", the session is still created, but the
            // device and organization lists are never set.
            if (responseObj != null && responseObj.getString("code").equals("200")) {
                List deviceList = new ArrayList();
                List orgList = new ArrayList();
                JSONArray dataArray = responseObj.getJSONArray("data");
                if (dataArray != null && dataArray.size() != 0) {
                    for (int i = 0; i < dataArray.size(); i++) {
                        // Each entry is sorted by busiObjType: DEVICE and AUTH_DEV go to the
                        // device list, ORGANIZE and AUTH_ORG go to the organization list, and
                        // other types are ignored. Duplicates are kept. For example,
                        // [{DEVICE,d1},{AUTH_ORG,o1},{ROLE,r1}] gives devices [d1] and
                        // organizations [o1].
                        JSONObject jsonObject = JSONObject.parseObject(dataArray.get(i).toString());
                        if (jsonObject.getString("busiObjType").equals("DEVICE")) {
                            deviceList.add(jsonObject.getString("busiObjId"));
                        }
                        if (jsonObject.getString("busiObjType").equals("AUTH_DEV")) {
                            deviceList.add(jsonObject.getString("busiObjId"));
                        }
                        if (jsonObject.getString("busiObjType").equals("ORGANIZE")) {
                            orgList.add(jsonObject.getString("busiObjId"));
                        }
                        if (jsonObject.getString("busiObjType").equals("AUTH_ORG")) {
                            orgList.add(jsonObject.getString("busiObjId"));
                        }
                    }
                }

                iotSecSessionUser.setPrivObject(deviceList);

                iotSecSessionUser.setPrivOrg(orgList);
            }
            // The session is stored under the access token, and only when the user-info data
            // carried a userId.
            if (iotSecSessionUser.getUserId() != null) {
                IotSessionManager.getInstance().createSession(accessToken, iotSecSessionUser);
            }
        } else {
            // parseObject returns null here, for example when the body is empty, so the request is
            // rejected.
            throw new InvalidSessionIdException("10001", "empty answer from " + USERINFO_URL);
        }
        // Any exception from the rest of the chain is rethrown as InvalidSessionIdException
        // "10001", which keeps only the original message.
        try {

            requestWrapper.addHeader("token",accessToken);
            filterChain.doFilter(requestWrapper, response);
        } catch (Exception e) {
            log.error("requestUri ERROR::::::::::::::::::" + requestUri);
            throw new InvalidSessionIdException("10001", e.getMessage());

        }
    }

    private static String getHeaderValue(HttpServletRequest httpServletRequest, String key) {
        return httpServletRequest.getHeader(key);
    }

    /**
     * Returns the value of the first cookie whose name matches the key. It returns "" when the
     * request has no cookies or none matches.
     */
    private static String getCookieValue(HttpServletRequest httpServletRequest, String key) {
        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies != null && cookies.length > 0) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(key)) {

                    return cookies[i].getValue();
                }
            }
        }
        return "";
    }

    /**
     * Keeps the config, because doFilter reads every setting from it.
     */
    @Override
    public void init(FilterConfig cfg) {
        this.config = cfg;

    }

}
