package com.zentenia.bpmagent.http;

import ch.qos.logback.classic.Logger;

import com.blueconic.browscap.Capabilities;
import com.blueconic.browscap.UserAgentParser;
import com.blueconic.browscap.UserAgentService;
import com.zentenia.bpmcommon.cache.BpmCache;
import com.zentenia.bpmcommon.cache.BpmCacheFactory;
import com.zentenia.suji.SujiUtil;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.BrowserType;
import eu.bitwalker.useragentutils.DeviceType;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WAS Http 관련 프로파일링 유틸 클레스
 */
public class HttpHelper {

    // 정적 클래스 변수 사용시 클래스가 초기화되지 않았음을 피하기 위해 한번 접근시 loading 되는 instance 정의 한다.
    private static class LazyHolder {
        // User-Agent 문자열로 부터 브라우저 문자열 조회를 위한 cache
        private static BpmCache<String, String> clientCache;
        static {
            // cache 초기 할당 사이즈 조회
            int cachSize = 1000;
            // The system property can set the cache size. Any failure, such as a non-numeric value
            // like "abc" giving NumberFormatException, falls back to 1000.
            try {
                cachSize = Integer.parseInt(System.getProperty("com.zentenia.bpmagent.http.CacheSize", "1000"));
            } catch(Throwable t) {
                cachSize = 1000;
            }
            // User-Agent 문자열로 부터 브라우저 문자열 조회를 위한 cache 생성
            clientCache = BpmCacheFactory.getInstance().getCache("IP&ClientTypeCache", cachSize);

            // BrowsCap Parser 찾기 시작.
            // 프로젝트에 없거나 오류날경우 UserAgentUtils parser 사용
            try {
                // This static block is the only place that assigns browsCapParser, so the field is
                // set only once LazyHolder has been initialized. Any Throwable, including missing
                // BrowsCap classes, leaves it null, so getBrowsCap returns null and lookups fall
                // back to UserAgentUtils.
                browsCapParser = new UserAgentService().loadParser();
            } catch(Throwable t) {
                browsCapParser = null;
            }
        }
    }

    /**
     * Parsing된 결과는 캐쉬로 관리, 동일한 문자열일 경우 결과 재활용
     *
     * @param userAgentHeader
     * @return
     */
    public static String getBrowserName(String userAgentHeader) {
        // A null header returns a fixed marker before the cache is touched, so null is never used
        // as a cache key.
        if(userAgentHeader == null) {
            return "<Unknown>";
        }
        // Reading clientCache here is what initializes LazyHolder and, with it, browsCapParser, so
        // this read has to come before getBrowsCap runs on a cache miss.
        String name = LazyHolder.clientCache.get(userAgentHeader);

        if(name != null) {
            return name;
        }

        // BrowsCap 으로 부터 client 정보 조회
        name = getBrowsCap(userAgentHeader);
        // BrowsCap's description wins whenever it parses. UserAgentUtils is used only when the
        // BrowsCap parser is absent or its parse returned null or threw.
        if(name == null) {
            // userAgent 으로 부터 client 정보 조회
            name = getUserAgent(userAgentHeader);
        }
        // A parsed description is cached under the raw header string, so a repeat of the identical
        // header skips both parsers.
        if(name != null) {
            LazyHolder.clientCache.put(userAgentHeader, name);
            return name;
        }
        // 위 처리후에도 client값을 알 수 없을경우
        // 입력값을 cache후 입력값 반환
        LazyHolder.clientCache.put(userAgentHeader, userAgentHeader);
        // This path runs only when both parsers return null. The header is then cached as its own
        // value, so later calls return the raw string straight from the cache without parsing
        // again.
        return userAgentHeader;
    }

    /**
     * userAgent 으로 부터 client 정보 조회
     * @param userAgentHeader
     * @return
     */
    private static String getUserAgent(String userAgentHeader) {
        // userAgent 값이 없으면 끝.
        if(userAgentHeader == null) {
            return null;
        }
        try {
            // Any Throwable from the library, including linkage errors when the jar is absent, is
            // caught below and turned into null so the caller can fall back.
            UserAgent userAgent = UserAgent.parseUserAgentString(userAgentHeader);
            if(userAgent == null){
                return null;
            }
            // Each part stays null when the library gives no object for it, and the format call
            // below substitutes a default for it.
            String browserType = null;
            String browserName = null;
            String browserVersion = null;
            String deviceType = null;
            String systemName = null;

            Browser browserObj = userAgent.getBrowser();
            if(browserObj != null) {
                browserName = browserObj.getName();
                BrowserType typeObj = browserObj.getBrowserType();
                if(typeObj != null) {
                    browserType = typeObj.getName();
                }
            }
            Version browserVersionObj = userAgent.getBrowserVersion();
            if(browserVersionObj != null) {
                browserVersion = browserVersionObj.getVersion();
            }
            OperatingSystem system = userAgent.getOperatingSystem();
            if(system != null) {
                systemName = system.getName();
                DeviceType deiveTypeObj = system.getDeviceType();
                if(deiveTypeObj != null) {
                    deviceType = deiveTypeObj.getName();
                }
            }
            // Builds "type (name/version) device (os)". For example, type "Browser", name "Firefox
            // 3", version "3.0", device "Computer" and os "Linux" give "Browser (Firefox 3/3.0)
            // Computer (Linux)". When every part is null the result is "Unknown Browser () Unknown
            // Device ()".
            return String.format("%s (%s%s) %s (%s)",
                    browserType != null ? browserType : "Unknown Browser",
                    browserName != null ? browserName : "",
                    browserVersion != null ? "/" + browserVersion : "",
                    deviceType != null ? deviceType : "Unknown Device",
                    systemName != null ? systemName : ""
            );
        } catch (Throwable t) {
            // JAR 로더 등 jad error 가 발생할 수 있으므로 Throwable 포함
            return null;
        }
    }

    /*
     * BrowsCap Parser
     */
    private static Object browsCapParser;

    /**
     * Returns null when no BrowsCap parser was loaded. Otherwise it returns a description in the
     * same shape as getUserAgent, with the platform version added.
     */
    private static String getBrowsCap(String userAgentHeader) {
        if(browsCapParser == null) {
            return null;
        }
        try {
            // The field is held as Object and cast here inside the try, so a failed cast or a
            // class-loading error becomes a null result instead of propagating.
            UserAgentParser parser = (UserAgentParser) browsCapParser;
            Capabilities capabilities = parser.parse(userAgentHeader);
            if(capabilities == null) {
                return null;
            }

            String browserType = capabilities.getBrowserType();
            String browser = capabilities.getBrowser();
            String browserMajorVersion = capabilities.getBrowserMajorVersion();
            String deviceType = capabilities.getDeviceType();
            String platform = capabilities.getPlatform();
            String platformVersion = capabilities.getPlatformVersion();
            // For example, type "Browser", browser "Chrome", major version "12", device "Desktop",
            // platform "Win7" and a null platform version give "Browser (Chrome/12) Desktop
            // (Win7)".
            return String.format("%s (%s%s) %s (%s%s)",
                    browserType != null ? browserType : "Unknown Browser",
                    browser != null ? browser : "",
                    browserMajorVersion != null ? "/" + browserMajorVersion : "",
                    deviceType != null ? deviceType : "Unknown Device",
                    platform != null ? platform : "",
                    platformVersion != null ? "/" + platformVersion : ""
            );
        } catch (Throwable t) {
            // JAR 로더 등 jad error 가 발생할 수 있으므로 Throwable 포함
            return null;
        }
    }

    /**
     * HttpUrlConnection 메소드 정보 조회.
     *
     * @param httpConn
     * @param logger
     * @return
     */
    public static String getMethod(HttpURLConnection httpConn, Logger logger) {
        try {
            // The method name is upper-cased so callers compare against values like "GET". Any
            // exception, such as a NullPointerException for a null connection, is logged twice
            // (message, then stack trace) and gives null.
            return httpConn.getRequestMethod().toUpperCase();
        } catch (Exception e) {
            logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpConn), e.getMessage());
            logger.error("[HTTP] error", e);
            return null;
        }
    }

    /**
     * HttpURLConnection header정보 추가
     *
     * @param httpConn
     * @param key
     * @param value
     * @param logger
     * @return
     */
    public static boolean setHeader(HttpURLConnection httpConn, String key, String value, Logger logger) {
        try {
            // addRequestProperty appends the value rather than replacing an existing one with the
            // same key. HttpURLConnection throws IllegalStateException once connected, which is
            // caught here and reported as false.
            httpConn.addRequestProperty(key, value);
            return true;
        } catch (Exception e) {
            logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpConn), e.getMessage());
            logger.error("[HTTP] error", e);
            return false;
        }
    }

    /**
     * HttpURLConnection header정보 조회.
     *
     * @param httpConn
     * @param key
     * @param logger
     * @return
     */
    public static String getHeader(HttpURLConnection httpConn, String key, Logger logger) {
        try {
            // getRequestProperty also throws IllegalStateException after the connection is made.
            // That case falls through to the null return below.
            return httpConn.getRequestProperty(key);
        } catch (Exception e) {
            logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpConn), e.getMessage());
            logger.error("[HTTP] error", e);
        }
        return null;
    }

    // instanceOf 는 class Loader 시인 성성을 위배하므로 문자열로 처리한다.
    private static Class<?> cApacheHttpUriRequest = null;
    /**
     * One-way switch for the HttpUriRequest family. It starts true and is set false by
     * ClassNotFoundException, NoSuchMethodException or SecurityException. No shown code sets it
     * back, so afterwards every method of the family returns null or false at once.
     */
    private static boolean onApaccheHttpUriReq = true;
    /**
     * The Methods below are resolved on first use and reused for every later call. All but the
     * header-value getter are looked up on the interface, so one Method serves any implementing
     * class.
     */
    private static Method mApacheUriReqAddHeader = null;
    private static Method mApacheUriReqGetHeader = null;
    private static Method mApacheGetHeaderValue = null;
    private static Method mApacheUriReqGetUri = null;
    private static Method mApacheUriReqGetMethod = null;
    /**
     * HTTP method names returned by getMethodFromApacheHttpMethod.
     */
    private static final String METHOD_GET     = "GET";
    private static final String METHOD_POST    = "POST";
    private static final String METHOD_PUT     = "PUT";
    private static final String METHOD_DELETE  = "DELETE";
    private static final String METHOD_OPTIONS = "OPTIONS";
    private static final String METHOD_HEAD    = "HEAD";
    private static final String METHOD_TRACE   = "TRACE";

    /**
     * Simple class names that getMethodFromApacheHttpMethod maps to the constants above. Only an
     * exact name match counts.
     */
    private static final String GET_METHOD_CLASS  = "GetMethod";
    private static final String POST_METHOD_CLASS  = "PostMethod";
    private static final String PUT_METHOD_CLASS  = "PutMethod";
    private static final String DELETE_METHOD_CLASS  = "DeleteMethod";
    private static final String OPTIONS_METHOD_CLASS  = "OptionsMethod";
    private static final String HEAD_METHOD_CLASS  = "HeadMethod";
    private static final String TRACE_METHOD_CLASS  = "TraceMethod";

    /**
     * uriReqObj must not be null, because getClass() runs before the try. A null argument
     * therefore throws a NullPointerException to the caller.
     */
    public static boolean isApacheHttpUriRequest(Object uriReqObj, Logger logger) {
        if(!onApaccheHttpUriReq) {
            return false;
        }
        Class<?> uriReqClazz = uriReqObj.getClass();
        try {
            if(cApacheHttpUriRequest == null) {
                // The interface is loaded through the request object's own class loader, so it is
                // the same Class that the application's request class implements.
                Class<?> c = uriReqClazz.getClassLoader().loadClass("org.apache.http.client.methods.HttpUriRequest");
                // The value is stored only if the field is still unset, so a value another thread
                // stored first is kept.
                if(cApacheHttpUriRequest == null) {
                    cApacheHttpUriRequest = c;
                }
            }
            // isAssignableFrom is true for any class that implements or extends the interface, not
            // only the interface itself.
            return cApacheHttpUriRequest.isAssignableFrom(uriReqClazz);
        } catch (ClassNotFoundException e) {
            // A missing interface disables the whole family. The info log is therefore written
            // once rather than on every request.
            onApaccheHttpUriReq = false;
            logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpUriReq", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
        } catch (Exception e) {
            // Other failures, such as a NullPointerException when the class was loaded by the
            // bootstrap loader, are logged and give false but leave the family enabled.
            logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            logger.error("[HTTP] error", e);
        }
        return false;
    }

    /**
     * 3.x 이상 버전의 org.apache.http.client.methods.HttpUriRequest 의 getMethod 호출
     *
     * @param uriReqObj
     * @param logger
     * @return
     */
    public static String getMethodFromApacheUriReq(Object uriReqObj, Logger logger) {
        if(!onApaccheHttpUriReq) {
            return null;
        }
        // 3.x 이상 버전의 Method
        // org.apache.http.client.methods.HttpUriRequest 의 getMethod 호출
        if (isApacheHttpUriRequest(uriReqObj, logger)) {
            try {
                if (mApacheUriReqGetMethod == null) {
                    // getMethod can only rely on cApacheHttpUriRequest being set because
                    // isApacheHttpUriRequest returned true just above.
                    Method m = cApacheHttpUriRequest.getMethod("getMethod");
                    if (mApacheUriReqGetMethod == null) {
                        mApacheUriReqGetMethod = m;
                    }
                }
                // An exception thrown by the target method arrives as InvocationTargetException
                // and is handled by the general catch, which logs it without disabling the family.
                return (String) mApacheUriReqGetMethod.invoke(uriReqObj);
            } catch (NoSuchMethodException e) {
                // Failing to find or access the method disables every HttpUriRequest operation,
                // not only this one.
                onApaccheHttpUriReq = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpUriReq", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            } catch (SecurityException e) {
                onApaccheHttpUriReq = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpUriReq", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            } catch (Exception e) {
                // Per-call failures, including invocation errors and bad casts, are only logged,
                // so later requests still try.
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return null;
    }

    public static URL getURLFromApacheHttpUriReq(Object uriReqObj, Logger logger) {
        if (!onApaccheHttpUriReq) {
            return null;
        }
        // 3.x 이상 버전의 Method
        // org.apache.http.client.methods.HttpUriRequest 의 getURI 호출
        if (isApacheHttpUriRequest(uriReqObj, logger)) {
            try {
                if (mApacheUriReqGetUri == null) {
                    Method m = cApacheHttpUriRequest.getMethod("getURI");
                    if (mApacheUriReqGetUri == null) {
                        mApacheUriReqGetUri = m;
                    }
                }
                // A null URI from the request gives null without logging.
                URI uri = (URI) mApacheUriReqGetUri.invoke(uriReqObj);
                if(uri == null) {
                    return null;
                }
                // URI.toURL throws IllegalArgumentException for a URI that is not absolute, and
                // that is caught and logged by the general handler below.
                return uri.toURL();
            } catch (NoSuchMethodException e) {
                onApaccheHttpUriReq = false;
                // Logs under the label "onApaccheHttpClientUri", but the flag it clears is the
                // same onApaccheHttpUriReq.
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpClientUri", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            } catch (SecurityException e) {
                onApaccheHttpUriReq = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpClientUri", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            } catch (Exception e) {
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return null;
    }

    /**
     * 3.x 이상 버전의 org.apache.http.client.methods.HttpUriRequest 의 addHeader 호출
     * @param uriReqObj
     * @param key
     * @param value
     * @param logger
     */
    public static boolean setHeader2ApacheUriReq(Object uriReqObj, String key, String value, Logger logger) {
        if(!onApaccheHttpUriReq) {
            return false;
        }
        // 3.x 이상 버전의 Method
        // org.apache.http.client.methods.HttpUriRequest 의 addHeader 호출
        if (isApacheHttpUriRequest(uriReqObj, logger)) {
            try {
                if (mApacheUriReqAddHeader == null) {
                    // Looked up with two String parameters, matching the key and value passed to
                    // invoke.
                    Method m = cApacheHttpUriRequest.getMethod("addHeader", String.class, String.class);
                    if (mApacheUriReqAddHeader == null) {
                        mApacheUriReqAddHeader = m;
                    }
                }
                // Success here only means the call returned without an exception.
                mApacheUriReqAddHeader.invoke(uriReqObj, key, value);
                return true;
            } catch (NoSuchMethodException e) {
                onApaccheHttpUriReq = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpUriReq", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            } catch (SecurityException e) {
                onApaccheHttpUriReq = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpUriReq", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            } catch (Exception e) {
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return false;
    }

    /**
     * 3.x 이상 버전의 org.apache.http.client.methods.HttpUriRequest 의 getLastHeader 호출
     * @param uriReqObj
     * @param key
     * @param logger
     * @return
     */
    public static String getHeaderFromApacheUriReq(Object uriReqObj, String key, Logger logger) {
        if(!onApaccheHttpUriReq) {
            return null;
        }
        // 3.x 이상 버전의 Method
        // org.apache.http.client.methods.HttpUriRequest 의 getLastHeader 호출
        if (isApacheHttpUriRequest(uriReqObj, logger)) {
            try {
                if (mApacheUriReqGetHeader == null) {
                    // getLastHeader returns only the last header with that name, so for repeated
                    // names the earlier values are not seen.
                    Method m = cApacheHttpUriRequest.getMethod("getLastHeader", String.class);
                    if (mApacheUriReqGetHeader == null) {
                        mApacheUriReqGetHeader = m;
                    }
                }
                Object header = mApacheUriReqGetHeader.invoke(uriReqObj, key);
                if (header == null) {
                    return null;
                }
                // getValue is resolved on the runtime class of the first header that is returned,
                // then reused for later headers.
                if (mApacheGetHeaderValue == null) {
                    Method m = header.getClass().getMethod("getValue");
                    if (mApacheGetHeaderValue == null) {
                        mApacheGetHeaderValue = m;
                    }
                }
                return (String) mApacheGetHeaderValue.invoke(header);
            } catch (NoSuchMethodException e) {
                onApaccheHttpUriReq = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpUriReq", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            } catch (SecurityException e) {
                onApaccheHttpUriReq = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpUriReq", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
            } catch (Exception e) {
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(uriReqObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return null;
    }

    // instanceOf 는 class Loader 시인 성성을 위배하므로 문자열로 처리한다.
    private static Class<?> cApacheHttpMethod = null;
    /**
     * One-way switch for the commons HttpMethod family, with the same rules as
     * onApaccheHttpUriReq.
     */
    private static boolean onApaccheHttpMethod = true;
    /**
     * mApacheHttpMethodGetUri is looked up on the HttpMethod type, while mApacheHttpURIGetUri is
     * looked up on the class of the object that getURI returns.
     */
    private static Method mApacheHttpMethodGetUri = null;
    private static Method mApacheHttpURIGetUri = null;
    private static Method mApacheHttpMethodAddHeader = null;

    /**
     * org.apache.commons.httpclient.HttpMethod 객체인지여부 체크.
     * @param httpdMethodObj
     * @param logger
     * @return
     */
    public static boolean isApacheHttpMethod(Object httpdMethodObj, Logger logger) {

        // httpdMethodObj must not be null, because getClass() runs before the try.
        if(!onApaccheHttpMethod) {
            return false;
        }
        Class<?> httpdMethodClazz = httpdMethodObj.getClass();
        try {
            if(cApacheHttpMethod == null) {
                // The type is loaded through the argument's class loader, as for HttpUriRequest,
                // and the first stored value is kept.
                Class<?> c = httpdMethodClazz.getClassLoader().loadClass("org.apache.commons.httpclient.HttpMethod");
                if(cApacheHttpMethod == null) {
                    cApacheHttpMethod = c;
                }
            }
            return cApacheHttpMethod.isAssignableFrom(httpdMethodClazz);
        } catch (ClassNotFoundException e) {
            onApaccheHttpMethod = false;
            logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpMethod", SujiUtil.objShortInfo(httpdMethodObj), e.getMessage());
        } catch (Exception e) {
            logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpdMethodObj), e.getMessage());
            logger.error("[HTTP] error", e);
        }

        return false;
    }

    /**
     * 파라미터중 org.apache.commons.httpclient.HttpMethod 객체 export
     * @param args
     * @param logger
     * @return
     */
    public static Object exportApacheHttpMethod(Object[] args, Logger logger) {
        // Finds the first argument that is an HttpMethod. Until the type is loaded, it tries each
        // non-null argument's class loader in turn.
        if(!onApaccheHttpMethod) {
            return null;
        }
        try {
            for (Object arg : args) {
                if (arg == null) {
                    continue;
                }
                Class<?> argClass = arg.getClass();
                if (cApacheHttpMethod == null) {
                    try {
                        ClassLoader argLoader = argClass.getClassLoader();
                        // Classes loaded by the bootstrap loader, such as String, report a null
                        // loader and cannot supply the library type, so they are skipped. For
                        // example, with args {null, "abc", post}, loading happens through post's
                        // loader and post is returned.
                        if (argLoader == null) {
                            continue;
                        }
                        Class<?> c = argLoader.loadClass("org.apache.commons.httpclient.HttpMethod");
                        if (cApacheHttpMethod == null) {
                            cApacheHttpMethod = c;
                        }
                    } catch (ClassNotFoundException e) {
                        // Another argument's loader may still find the type, so a miss here only
                        // moves on to the next argument.
                        continue;
                    }
                }

                if (cApacheHttpMethod.isAssignableFrom(argClass)) {
                    return arg;
                }
            }
            // The family is disabled only if no argument's loader could load the type. An empty
            // array therefore also switches it off when the type has not yet been loaded.
            if(cApacheHttpMethod == null) {
                onApaccheHttpMethod = false;
                logger.info("[HTTP] off {}. obj: {} cause: class not found. org.apache.commons.httpclient.HttpMethod", "onApaccheHttpMethod", SujiUtil.objShortInfo(args));
            }
        } catch (Exception e) {
            // A null args array throws inside the try and lands here: it is logged and gives null
            // without disabling the family.
            logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(args), e.getMessage());
            logger.error("[HTTP] error", e);
        }
        return null;
    }

    /**
     * org.apache.commons.httpclient.HttpMethod 의 method 정보 조회
     * @param httpMethodObj
     * @param logger
     * @return
     */
    public static String getMethodFromApacheHttpMethod(Object httpMethodObj, Logger logger) {
        if(!onApaccheHttpMethod) {
            return null;
        }
        if (isApacheHttpMethod(httpMethodObj, logger)) {
            // The method is taken from the simple class name, not from a call. A class named
            // PostMethod gives "POST", while any other class name, including a subclass with its
            // own name, gives null.
            String clssName = httpMethodObj.getClass().getSimpleName();
            if(clssName.equals(GET_METHOD_CLASS)) {
                return METHOD_GET;
            } else if(clssName.equals(POST_METHOD_CLASS)) {
                return METHOD_POST;
            } else if(clssName.equals(PUT_METHOD_CLASS)) {
                return METHOD_PUT;
            } else if(clssName.equals(DELETE_METHOD_CLASS)) {
                return METHOD_DELETE;
            } else if(clssName.equals(OPTIONS_METHOD_CLASS)) {
                return METHOD_OPTIONS;
            } else if(clssName.equals(HEAD_METHOD_CLASS)) {
                return METHOD_HEAD;
            } else if(clssName.equals(TRACE_METHOD_CLASS)) {
                return METHOD_TRACE;
            }
        }
        return null;
    }

    /**
     * org.apache.commons.httpclient.HttpMethod 의 URI 정보 조회.
     *
     * @param httpMethodObj
     * @param logger
     * @return
     */
    public static URL getURLFromApacheHttpMethod(Object httpMethodObj, Logger logger) {
        if(!onApaccheHttpMethod) {
            return null;
        }
        if (isApacheHttpMethod(httpMethodObj, logger)) {
            try {
                if (mApacheHttpMethodGetUri == null) {
                    // HttpMethod.getURI returns a library URI object, not java.net.URI, so a
                    // second reflective step below turns it into a String.
                    Method m = cApacheHttpMethod.getMethod("getURI");
                    if (mApacheHttpMethodGetUri == null) {
                        mApacheHttpMethodGetUri = m;
                    }
                }
                Object uriObj = mApacheHttpMethodGetUri.invoke(httpMethodObj);
                if (uriObj == null) {
                    return null;
                }
                if (mApacheHttpURIGetUri == null) {
                    // Resolved on the runtime class of the first URI object and reused afterwards.
                    Method m = uriObj.getClass().getMethod("getURI");
                    if (mApacheHttpURIGetUri == null) {
                        mApacheHttpURIGetUri = m;
                    }
                }
                String uri = (String) mApacheHttpURIGetUri.invoke(uriObj);
                // A string that URL cannot parse throws inside the try. It is caught by the
                // general handler, logged, and gives null.
                return new URL(uri);
            } catch (NoSuchMethodException e) {
                onApaccheHttpMethod = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpMethod", SujiUtil.objShortInfo(httpMethodObj), e.getMessage());
            } catch (SecurityException e) {
                onApaccheHttpMethod = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpMethod", SujiUtil.objShortInfo(httpMethodObj), e.getMessage());
            } catch (Exception e) {
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpMethodObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return null;
    }

    /**
     * org.apache.commons.httpclient.HttpMethod 의 addRequestHeader 로 Header 정보 추가.
     *
     * @param httpMethodObj
     * @param key
     * @param value
     * @param logger
     * @return
     */
    public static boolean setHeader2ApacheHttpMethod(Object httpMethodObj, String key, String value, Logger logger) {
        if(!onApaccheHttpMethod) {
            return false;
        }
        if (isApacheHttpMethod(httpMethodObj, logger)) {
            try {
                if (mApacheHttpMethodAddHeader == null) {
                    // Looked up with two String parameters, matching the key and value passed to
                    // invoke.
                    Method m = cApacheHttpMethod.getMethod("addRequestHeader", String.class, String.class);
                    if (mApacheHttpMethodAddHeader == null) {
                        mApacheHttpMethodAddHeader = m;
                    }
                }
                // Success here only means the call returned without an exception.
                mApacheHttpMethodAddHeader.invoke(httpMethodObj, key, value);
                return true;
            } catch (NoSuchMethodException e) {
                onApaccheHttpMethod = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpMethod", SujiUtil.objShortInfo(httpMethodObj), e.getMessage());
            } catch (SecurityException e) {
                onApaccheHttpMethod = false;
                logger.info("[HTTP] off {}. obj: {} cause: {}", "onApaccheHttpMethod", SujiUtil.objShortInfo(httpMethodObj), e.getMessage());
            } catch (Exception e) {
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpMethodObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return false;
    }

    /**
     * One-way switch for the Google HttpRequest family, with the same rules as the Apache flags.
     */
    private static boolean onGoogleHttpReq = true;
    /**
     * Loaded lazily through the request object's class loader by isGoogleHttpRequest.
     */
    private static Class<?> cGoogleHttpRequest = null;

    /**
     * The header Methods take two steps: getHeaders on the request, then set on the returned
     * headers object, which is resolved on that object's runtime class.
     */
    private static Method mGoogleHttpReqGetHeaders = null;
    private static Method mGoogleHttpReqSetHeader = null;
    private static Method mGoogleHttpReqGetUrl = null;
    private static Method mGoogleHttpReqGetMethod = null;
    private static Method mGoogleGenUrl2Url = null;


    public static boolean isGoogleHttpRequest(Object httpReqObj, Logger logger) {
        if (!onGoogleHttpReq) {
            return false;
        }
        try {
            if (cGoogleHttpRequest == null) {
                // httpReqObj must not be null; a null argument throws a NullPointerException
                // inside this try and is logged as an error, not thrown.
                Class<?> c = httpReqObj.getClass().getClassLoader().loadClass("com.google.api.client.http.HttpRequest");
                if (cGoogleHttpRequest == null) {
                    cGoogleHttpRequest = c;
                }
            }
            // True for the HttpRequest class itself or any subclass.
            return cGoogleHttpRequest.isAssignableFrom(httpReqObj.getClass());
        } catch (ClassNotFoundException e) {
            // A missing class disables the family, so later calls return false at once.
            onGoogleHttpReq = false;
            logger.info("[HTTP] off {}. obj: {} cause: {}", "onGoogleHttpReq", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
        } catch (Exception e) {
            logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
            logger.error("[HTTP] error", e);
        }
        return false;
    }

    public static String getMethodFromGoogleHttpReq(Object httpReqObj, Logger logger) {
        if(!onGoogleHttpReq) {
            return null;
        }
        if (isGoogleHttpRequest(httpReqObj, logger)) {
            try {
                if (mGoogleHttpReqGetMethod == null) {
                    // Resolved on the HttpRequest class once and reused.
                    Method m = cGoogleHttpRequest.getMethod("getRequestMethod");
                    if (mGoogleHttpReqGetMethod == null) {
                        mGoogleHttpReqGetMethod = m;
                    }
                }
                // The result is upper-cased like getMethod's. A null method name throws a
                // NullPointerException, which is caught below and logged.
                return ((String) mGoogleHttpReqGetMethod.invoke(httpReqObj)).toUpperCase();
            } catch (NoSuchMethodException e) {
                onGoogleHttpReq = false;
                logger.info("[HTTP] off {}. class: {} cause: {}", "onGoogleHttpReq", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
            } catch (SecurityException e) {
                onGoogleHttpReq = false;
                logger.info("[HTTP] off {}. class: {} cause: {}", "onGoogleHttpReq", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
            } catch (Exception e) {
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return null;
    }

    public static URL getURLFromGoogleHttpReq(Object httpReqObj, Logger logger) {
        if(!onGoogleHttpReq) {
            return null;
        }
        if (isGoogleHttpRequest(httpReqObj, logger)) {
            try {
                if (mGoogleHttpReqGetUrl == null) {
                    Method m = cGoogleHttpRequest.getMethod("getUrl");
                    if (mGoogleHttpReqGetUrl == null) {
                        mGoogleHttpReqGetUrl = m;
                    }
                }
                // getUrl returns the library's URL wrapper. If it is null, the next line throws
                // and the general handler logs it and gives null.
                Object genericUrl = mGoogleHttpReqGetUrl.invoke(httpReqObj);
                if (mGoogleGenUrl2Url == null) {
                    // Resolved on the wrapper's runtime class and cached on first use.
                    mGoogleGenUrl2Url = genericUrl.getClass().getMethod("toURL");
                }
                // toURL converts the wrapper into a java.net.URL, so every family returns the same
                // type.
                return (URL) mGoogleGenUrl2Url.invoke(genericUrl);
            } catch (NoSuchMethodException e) {
                onGoogleHttpReq = false;
                logger.info("[HTTP] off {}. class: {} cause: {}", "onGoogleHttpReq", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
            } catch (SecurityException e) {
                onGoogleHttpReq = false;
                logger.info("[HTTP] off {}. class: {} cause: {}", "onGoogleHttpReq", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
            } catch (Exception e) {
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return null;
    }

    public static boolean setHeader2GoogleHttpReq(Object httpReqObj, String key, String value, Logger logger) {
        if(!onGoogleHttpReq) {
            return false;
        }
        if (isGoogleHttpRequest(httpReqObj, logger)) {
            try {
                if (mGoogleHttpReqGetHeaders == null) {
                    // Headers are not set on the request directly but through the headers object
                    // it returns.
                    Method m = cGoogleHttpRequest.getMethod("getHeaders");
                    if (mGoogleHttpReqGetHeaders == null) {
                        mGoogleHttpReqGetHeaders = m;
                    }
                }
                // When getHeaders yields null, nothing is set, but the method still reports true
                // below.
                Object httpHeaders = mGoogleHttpReqGetHeaders.invoke(httpReqObj);
                if (httpHeaders != null) {
                    if (mGoogleHttpReqSetHeader == null) {
                        // set takes (String, Object), so the String value is passed as the Object
                        // parameter.
                        Method m = httpHeaders.getClass().getMethod("set", String.class, Object.class);
                        if (mGoogleHttpReqSetHeader == null) {
                            mGoogleHttpReqSetHeader = m;
                        }
                    }
                    // set is called on the headers object itself, using the Method resolved from
                    // its runtime class.
                    mGoogleHttpReqSetHeader.invoke(httpHeaders, key, value);
                }
                return true;
            } catch (NoSuchMethodException e) {
                onGoogleHttpReq = false;
                logger.info("[HTTP] off {}. class: {} cause: {}", "onGoogleHttpReq", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
            } catch (SecurityException e) {
                onGoogleHttpReq = false;
                logger.info("[HTTP] off {}. class: {} cause: {}", "onGoogleHttpReq", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
            } catch (Exception e) {
                logger.error("[HTTP] error. obj: {} cause: {}", SujiUtil.objShortInfo(httpReqObj), e.getMessage());
                logger.error("[HTTP] error", e);
            }
        }
        return false;
    }

    private static Pattern uriPattern = Pattern.compile(
            "[a-zA-Z]+(://)\\S+"                  // protocol and rest of address
    );

    /**
     * Time of the last error log in milliseconds, shared by both error branches of parseURL. It
     * starts at 0, so the first error is always logged.
     */
    private static long lastLoggingTime = 0;

    /**
     * 문자열에서 uri 부분만 뽑아서 URL 만든다.
     *
     * @param urlStr
     * @param logger
     */
    public static URL parseURL(String urlStr, Logger logger) {
        // urlStr must not be null, because matcher() runs outside any try.
        Matcher uriMatcher = uriPattern.matcher(urlStr);
        if (uriMatcher.find()) {
            // find() takes the first match in the string, so a later address in the same text is
            // ignored.
            final String uri = uriMatcher.group(0).trim();
            try {
                return new URL(uri);
            } catch (MalformedURLException e) {
                // Errors are logged at most once every 10000 ms. For example, failures at 0 s, 5 s
                // and 11 s log at 0 s and 11 s only.
                long now = System.currentTimeMillis();
                if (now - lastLoggingTime > 10000) {
                    lastLoggingTime = now;
                    logger.error("[HTTP] Malformed url. {}. uriString: {}", e.getMessage(), urlStr);
                }
            }
        } else {
            long now = System.currentTimeMillis();
            if (now - lastLoggingTime > 10000) {
                lastLoggingTime = now;
                logger.error("[HTTP] Address string not found. uriString: {}", urlStr);
            }
        }
        return null;
    }
}
