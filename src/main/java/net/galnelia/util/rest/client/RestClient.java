/*
 * Builds HTTP requests over OkHttp with a chained call style and turns JSON responses into text,
 * numbers, booleans, objects, maps or streaming iterators through Jackson. The static setters hold
 * shared defaults. Each thread gets its own Instance through a ThreadLocal, filled from those
 * defaults under the class lock on that thread's first use of a static entry point, and all such
 * instances share one ConnectionPool. Each static entry point resets the thread's Instance and
 * starts a chain of path, param, body or form calls that ends in one of the get methods. A get
 * method runs createRequest to assemble the URL, Authorization header, body and method, executes
 * the call, throws HttpException on any non-2xx status, converts the body and resets the
 * per-request state in a finally block. The OkHttpClient, parsed URL and Authorization header are
 * cached per Instance and rebuilt only after a setter clears them.
 */
package net.galnelia.util.rest.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import net.galnelia.util.json.jackson.JacksonDatetimeModule;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public class RestClient {

    /**
     * JSON bodies from body(Object) are sent with the first type; byte-array post, put and delete
     * calls without an explicit content type use the second.
     */
    private static final MediaType APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType APPLICATION_OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * One mapper and its factory serve every thread and every Instance. Unknown JSON properties
     * are ignored when mapping onto classes, and the date/time module is registered before any
     * parse or write happens.
     */
    private static ObjectMapper mapper;
    private static JsonFactory factory;
    static {
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(new JacksonDatetimeModule());
        factory = mapper.getFactory();
    }

    /**
     * Defaults copied into a thread's Instance when that thread first calls a static entry point;
     * changing them later does not reach threads that already hold an Instance.
     */
    private static String url; 
    private static String username; 
    private static String password; 
    private static String explicitAuthorization;
    private static Proxy proxy;
    
    /**
     * Timeouts default to 10 seconds each; the pool defaults allow 5 idle connections kept alive
     * for 5 minutes. The pool settings are read both when the shared pool is created and by
     * Instance.getClient when an Instance has no pool of its own.
     */
    private static long connectTimeoutValue = 10;
    private static TimeUnit connectTimeoutUnit = TimeUnit.SECONDS;
    private static long readTimeoutValue = 10;
    private static TimeUnit readTimeoutUnit = TimeUnit.SECONDS;
    private static long writeTimeoutValue = 10;
    private static TimeUnit writeTimeoutUnit = TimeUnit.SECONDS;
    private static int maxIdleConnections = 5;
    private static long keepAliveDurationValue = 5;
    private static TimeUnit keepAliveDurationUnit = TimeUnit.MINUTES;
    /**
     * Created once, lazily and under the class lock, by the first thread-local Instance, and then
     * shared by every thread-local Instance; setConnectionPool does not replace it once it exists.
     */
    private static ConnectionPool connectionPool;
    
    /**
     * Returns an Instance outside the thread-local slot. Its field initializers pick up the
     * current static timeouts, but url, credentials, authorization and proxy start as null and
     * must be set on it directly, and it builds its own pool on first use.
     */
    public static Instance newInstance() {
        return new Instance();
    }

    /**
     * Sets all three under the class lock, which initialValue also holds, so a thread building its
     * Instance sees either the old or the new trio and never a mix. The proxy is left unchanged.
     */
    public static synchronized void setUrl(String url, String username, String password) {
        RestClient.url = url;
        RestClient.username = username;
        RestClient.password = password;
    }
    
    /**
     * Same as the three-argument form, also replacing the proxy under the same lock.
     */
    public static synchronized void setUrl(String url, String username, String password, Proxy proxy) {
        RestClient.url = url;
        RestClient.username = username;
        RestClient.password = password;
        RestClient.proxy = proxy;
    }

    public static synchronized void setUrl(String url) {
        RestClient.url = url;
    }

    public static synchronized void setUsername(String username) {
        RestClient.username = username;
    }

    public static synchronized void setPassword(String password) {
        RestClient.password = password;
    }
    
    /**
     * When non-null this value is sent verbatim as the Authorization header and the username and
     * password are not used for it.
     */
    public static synchronized void setAuthorization(String authorization) {
        explicitAuthorization = authorization;
    }

    public static synchronized void setConnectTimeout(long timeout, TimeUnit unit) {
        connectTimeoutValue = timeout;
        connectTimeoutUnit = unit;
    }
    
    public static synchronized void setReadTimeout(long timeout, TimeUnit unit) {
        readTimeoutValue = timeout;
        readTimeoutUnit = unit;
    }
    
    public static synchronized void setWriteTimeout(long timeout, TimeUnit unit) {
        writeTimeoutValue = timeout;
        writeTimeoutUnit = unit;
    }
    
    /**
     * Only takes effect on thread-local instances if called before any thread has built one, since
     * the shared pool is created once and then reused; standalone instances without a pool also
     * read these values in getClient.
     */
    public static synchronized void setConnectionPool(int maxIdleConnections, long keepAliveDuration, TimeUnit unit) {
        RestClient.maxIdleConnections = maxIdleConnections;
        RestClient.keepAliveDurationValue = keepAliveDuration;
        RestClient.keepAliveDurationUnit = unit;
    }
    
    /**
     * initialValue runs once per thread, on that thread's first get(); the copy is made under the
     * class lock so it cannot interleave with the static setters.
     */
    private static ThreadLocal<Instance> instances = new ThreadLocal<Instance>() {
        @Override
        protected Instance initialValue() {
            Instance instance = new Instance();
            synchronized(RestClient.class) {
                instance.setUrl(url);
                instance.setUsername(username);
                instance.setPassword(password);
                instance.setAuthorization(explicitAuthorization);
                instance.setProxy(proxy);
                instance.setConnectTimeout(connectTimeoutValue, connectTimeoutUnit);
                instance.setReadTimeout(readTimeoutValue, readTimeoutUnit);
                instance.setWriteTimeout(writeTimeoutValue, writeTimeoutUnit);
                // The first thread to arrive creates the pool; holding the lock keeps a second
                // thread from creating another.
                if (connectionPool == null)  {
                    connectionPool = new ConnectionPool(maxIdleConnections, keepAliveDurationValue, keepAliveDurationUnit);
                }
                instance.setConnectionPool(connectionPool);
            }
            return instance;
        }
    };
    
    /**
     * Every static entry point wipes the thread's pending path, params, method and body before
     * starting, so only one chain per thread can be in progress: starting a second one discards
     * the first.
     */
    public static Instance path(String segment) {
        return instances.get().reset().path(segment);
    }
    
    public static Instance path(String... segments) {
        return instances.get().reset().path(segments);
    }
    
    /**
     * The value goes into the query as given, URL-encoded by OkHttp only, with null turned into an
     * empty value.
     */
    public static Instance rawParam(String name, String value) {
        return instances.get().reset().rawParam(name, value);
    }
    
    /**
     * Every typed param overload lands in Instance.param(String, Object), so each value is
     * JSON-encoded: a string abc goes into the query with its JSON quotes, 5 as 5, and null as the
     * text null.
     */
    public static Instance param(String name, String value) {
        return instances.get().reset().param(name, value);
    }

    public static Instance param(String name, Number value) {
        return instances.get().reset().param(name, value);
    }

    public static Instance param(String name, Date value) {
        return instances.get().reset().param(name,  value);
    }

    public static Instance param(String name, LocalDateTime value) {
        return instances.get().reset().param(name,  value);
    }
    
    public static Instance param(String name, LocalDate value) {
        return instances.get().reset().param(name, value);
    }
    
    public static Instance param(String name, LocalTime value) {
        return instances.get().reset().param(name, value);
    }
    
    public static Instance param(String name, OffsetDateTime value) {
        return instances.get().reset().param(name, value);
    }
    
    public static Instance param(String name, Object value) {
        return instances.get().reset().param(name, value);
    }
    
    public static Instance param(String name, OffsetTime value) {
        return instances.get().reset().param(name, value);
    }
    
    public static Instance param(String name, YearMonth value) {
        return instances.get().reset().param(name, value);
    }

    /**
     * Serializes the object to JSON at once and makes the call a POST, so a serialization error
     * surfaces here rather than at get time.
     */
    public static Instance body(Object body) throws JsonProcessingException {
        return instances.get().reset().body(body);
    }
    
    public static Instance body(RequestBody body) {
        return instances.get().reset().body(body);
    }

    /**
     * Only sets a flag; it changes the body only when form is also called in the same chain.
     */
    public static Instance multipart() {
        return instances.get().reset().multipart();
    }
    
    public static Instance form(String name, Object value) throws JsonProcessingException {
        return instances.get().reset().form(name, value);
    }
    
    /**
     * Streams the body into a parser and returns the first scalar found; the parser is not closed
     * here, the caller's try-with-resources closes the response.
     */
    protected static String getString(Response response) throws JsonParseException, IOException {
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getString(parser);
    }
    
    @SuppressWarnings("incomplete-switch")
    protected static String getString(JsonParser parser) throws JsonParseException, IOException {
        String value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
                case VALUE_NUMBER_INT:
                    value = parser.getValueAsString();
                    break;
                case VALUE_NUMBER_FLOAT:
                    value = parser.getValueAsString();
                    break;
                case VALUE_STRING:
                    value = parser.getValueAsString();
                    break;
                case VALUE_TRUE:
                    value = parser.getValueAsString();
                    break;
                case VALUE_FALSE:
                    value = parser.getValueAsString();
                    break;
                case VALUE_NULL:
                    value = null;
                    break;
                default:
                    continue;
            }
            // Reached only after one of the scalar cases; the default branch goes on to the next
            // token instead.
            break;
        }
        return value;
    }
    
    /**
     * Parses the body stream with the shared factory and delegates to the parser overload below.
     */
    protected static Boolean getBoolean(Response response) throws JsonParseException, IOException {
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getBoolean(parser);
    }
    
    @SuppressWarnings("incomplete-switch")
    protected static Boolean getBoolean(JsonParser parser) throws JsonParseException, IOException {
        Boolean value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
                case VALUE_NUMBER_INT:
                    value = (parser.getValueAsDouble() != 0);
                    break;
                case VALUE_NUMBER_FLOAT:
                    value = (parser.getValueAsDouble() != 0);
                    break;
                case VALUE_STRING:
                    String s = parser.getValueAsString();
                    if (s != null) {
                        s = s.toLowerCase().trim();
                        if (s.equals("true")) {
                            value = Boolean.TRUE;
                        }else if (s.equals("false")) {
                            value = Boolean.FALSE;
                        }
                    }
                    break;
                case VALUE_TRUE:
                    value = Boolean.TRUE;
                    break;
                case VALUE_FALSE:
                    value = Boolean.FALSE;
                    break;
                case VALUE_NULL:
                    value = null;
                    break;
                default:
                    continue;
            }
            break;
        }
        return value;
    }
    
    protected static Integer getInteger(Response response) throws JsonParseException, IOException {
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getInteger(parser);
    }
    
    @SuppressWarnings("incomplete-switch")
    protected static Integer getInteger(JsonParser parser) throws JsonParseException, IOException {
        Integer value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
                case VALUE_NUMBER_INT:
                    value = parser.getValueAsInt();
                    break;
                case VALUE_NUMBER_FLOAT:
                    value = parser.getValueAsInt();
                    break;
                case VALUE_STRING:
                    value = parser.getValueAsInt();
                    break;
                case VALUE_TRUE:
                    value = 1;
                    break;
                case VALUE_FALSE:
                    value = 0;
                    break;
                case VALUE_NULL:
                    value = null;
                    break;
                default:
                    continue;
            }
            break;
        }
        return value;
    }
    
    protected static Long getLong(Response response) throws JsonParseException, IOException {
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getLong(parser);
    }
    
    @SuppressWarnings("incomplete-switch")
    protected static Long getLong(JsonParser parser) throws JsonParseException, IOException {
        Long value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
                case VALUE_NUMBER_INT:
                    value = parser.getValueAsLong();
                    break;
                case VALUE_NUMBER_FLOAT:
                    value = parser.getValueAsLong();
                    break;
                case VALUE_STRING:
                    value = parser.getValueAsLong();
                    break;
                case VALUE_TRUE:
                    value = 1L;
                    break;
                case VALUE_FALSE:
                    value = 0L;
                    break;
                case VALUE_NULL:
                    value = null;
                    break;
                default:
                    continue;
            }
            break;
        }
        return value;
    }
    
    protected static Float getFloat(Response response) throws JsonParseException, IOException {
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getFloat(parser);
    }
    
    @SuppressWarnings("incomplete-switch")
    protected static Float getFloat(JsonParser parser) throws JsonParseException, IOException {
        Float value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
                case VALUE_NUMBER_INT:
                    value = (float)parser.getValueAsDouble();
                    break;
                case VALUE_NUMBER_FLOAT:
                    value = (float)parser.getValueAsDouble();
                    break;
                case VALUE_STRING:
                    value = (float)parser.getValueAsDouble();
                    break;
                case VALUE_TRUE:
                    value = 1f;
                    break;
                case VALUE_FALSE:
                    value = 0f;
                    break;
                case VALUE_NULL:
                    value = null;
                    break;
                default:
                    continue;
            }
            break;
        }
        return value;
    }
    
    protected static Double getDouble(Response response) throws JsonParseException, IOException {
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getDouble(parser);
    }
    
    @SuppressWarnings("incomplete-switch")
    protected static Double getDouble(JsonParser parser) throws JsonParseException, IOException {
        Double value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
                case VALUE_NUMBER_INT:
                    value = parser.getValueAsDouble();
                    break;
                case VALUE_NUMBER_FLOAT:
                    value = parser.getValueAsDouble();
                    break;
                case VALUE_STRING:
                    value = parser.getValueAsDouble();
                    break;
                case VALUE_TRUE:
                    value = 1d;
                    break;
                case VALUE_FALSE:
                    value = 0d;
                    break;
                case VALUE_NULL:
                    value = null;
                    break;
                default:
                    continue;
            }
            break;
        }
        return value;
    }
    
    /**
     * Reads the X-RowCount header as an int; a missing, empty or non-integer value gives -1, so
     * "42" gives 42 and "4x" gives -1. The iterator getters pass this count to JsonObjectIterator.
     */
    protected static int getRowCount(Response response) {
        try {
            String s = response.header("X-RowCount");
            if (s == null || s.isEmpty()) {
                return -1;
            } else {
                return Integer.parseInt(s);
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same rule for the X-ColumnCount header: absent, empty or unparsable gives -1.
     */
    protected static int getColumnCount(Response response) {
        try {
            String s = response.header("X-ColumnCount");
            if (s == null || s.isEmpty()) {
                return -1;
            } else {
                return Integer.parseInt(s);
            }
        } catch (Exception e) {
            return -1;
        }
    }

    
    /**
     * The checked Jackson error is rethrown unchecked, which lets param declare no exceptions.
     */
    private static String toJSON(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Holds one caller's connection settings plus the request being built. Its methods take no
     * lock, so each Instance is to be used by one thread at a time, which the thread-local slot
     * gives the static entry points.
     */
    public static class Instance {
        private String url; 
        private String username; 
        private String password; 
        private String explicitAuthorization;
        private Proxy proxy;
        /**
         * Standalone instances keep these copies of the static timeouts taken at construction;
         * thread-local ones overwrite them in initialValue.
         */
        private long connectTimeoutValue = RestClient.connectTimeoutValue;
        private TimeUnit connectTimeoutUnit = RestClient.connectTimeoutUnit;
        private long readTimeoutValue = RestClient.readTimeoutValue;
        private TimeUnit readTimeoutUnit = RestClient.readTimeoutUnit;
        private long writeTimeoutValue = RestClient.writeTimeoutValue;
        private TimeUnit writeTimeoutUnit = RestClient.writeTimeoutUnit;
        /**
         * Null until set or until getClient builds one from the static pool settings.
         */
        private ConnectionPool connectionPool;

        /**
         * Cached from the settings above; each setter sets all three back to null so the next
         * request rebuilds them.
         */
        private OkHttpClient client;
        private HttpUrl httpUrl;
        private String authorizationHeader;
        
        /**
         * Per-request state cleared by reset. Query parameters keep insertion order, and a
         * repeated name overwrites the earlier value in place.
         */
        private List<String> pathSegments = new ArrayList<>();
        private Map<String, String> queryParameters = new LinkedHashMap<>();

        /**
         * Null means POST when a body exists and GET otherwise; createRequest sets it back to null
         * after each build.
         */
        private String method;
        private RequestBody requestBody;
        private boolean useMultipart;
        /**
         * Insertion-ordered; non-null only after form, and at build time it replaces requestBody.
         */
        private Map<String, Object> formData;
        
        protected Instance() {
        }
        
        /**
         * Each setter clears the cached client, URL and Authorization header, so a change takes
         * effect on the next request instead of being hidden by stale caches.
         */
        public void setUrl(String url) {
            this.url = url; 
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }

        public void setUsername(String username) {
            this.username = username; 
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }

        public void setPassword(String password) {
            this.password = password; 
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }
        
        /**
         * Takes precedence over username and password in createRequest whenever it is non-null.
         */
        public void setAuthorization(String authorization) {
            this.explicitAuthorization = authorization;
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }
        
        public void setProxy(Proxy proxy) {
            this.proxy = proxy;
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }
        
        public void setConnectTimeout(long timeout, TimeUnit unit) {
            this.connectTimeoutValue = timeout;
            this.connectTimeoutUnit = unit;
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }
        
        public void setReadTimeout(long timeout, TimeUnit unit) {
            this.readTimeoutValue = timeout;
            this.readTimeoutUnit = unit;
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }

        public void setWriteTimeout(long timeout, TimeUnit unit) {
            this.writeTimeoutValue = timeout;
            this.writeTimeoutUnit = unit;
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }
        
        /**
         * Creates a pool for this Instance alone rather than using the shared static one.
         */
        public void setConnectionPool(int maxIdleConnections, long keepAliveDuration, TimeUnit unit) {
            setConnectionPool(new ConnectionPool(maxIdleConnections, keepAliveDuration, unit));
        }
        
        public void setConnectionPool(ConnectionPool connectionPool) {
            this.connectionPool = connectionPool;
            client = null;
            httpUrl = null;
            authorizationHeader = null;
        }

        /**
         * Builds the OkHttpClient on first use after any setter and reuses it afterwards. Without
         * a pool it creates one from the outer class's static pool settings, since the Instance
         * has no such fields of its own.
         */
        protected OkHttpClient getClient() {
            if (client == null) {
                if (connectionPool == null) {
                    connectionPool = new ConnectionPool(maxIdleConnections, keepAliveDurationValue, keepAliveDurationUnit);
                }
                client = new OkHttpClient().newBuilder()
                        .connectTimeout(connectTimeoutValue, connectTimeoutUnit)
                        .readTimeout(readTimeoutValue, readTimeoutUnit)
                        .writeTimeout(writeTimeoutValue, writeTimeoutUnit)
                        .connectionPool(connectionPool)
                        .proxy(proxy)
                        .build();
            }
            return client;
        }
        
        /**
         * The URL must be set to something HttpUrl.parse accepts as an http or https URL before
         * the first request, because createRequest calls newBuilder on the result and parse
         * returns null for anything else.
         */
        protected HttpUrl getHttpUrl() {
            if (httpUrl == null) {
                httpUrl = HttpUrl.parse(url);
            }
            return httpUrl;
        }
        
        /**
         * Clears only the per-request parts; URL, credentials, timeouts, pool and cached client
         * stay. Each getter calls it in finally, so the next chain starts empty even after a
         * failed call.
         */
        public Instance reset() {
            pathSegments.clear();
            queryParameters.clear();
            method = null;
            requestBody = null;
            useMultipart = false;
            formData = null;
            return this;
        }
        
        /**
         * A segment containing '/' is split and empty pieces are dropped, so "a//b/" adds a and b;
         * a segment without '/' is added as is, even an empty string.
         */
        public Instance path(String segment) {
            if (segment.indexOf('/') < 0) {
                pathSegments.add(segment);
            } else {
                for (String s: segment.split("/")) {
                    if (s != null && s.length() > 0) {
                        pathSegments.add(s);
                    }
                }
            }
            return this;
        }

        /**
         * Adds each argument as one segment without splitting on '/', unlike the single-argument
         * form.
         */
        public Instance path(String... segments) {
            for (String segment: segments) {
                pathSegments.add(segment);
            }
            return this;
        }
        
        /**
         * A null value is stored as an empty string, so the query carries the name with an empty
         * value.
         */
        public Instance rawParam(String name, String value) {
            if (value == null) {
                queryParameters.put(name, "");
            } else {
                queryParameters.put(name, value);
            }
            return this;
        }

        /**
         * The value is JSON-encoded, so a string keeps its quotes and null becomes the text null;
         * OkHttp then URL-encodes it when the URL is built.
         */
        public Instance param(String name, Object value) {
            if (value == null) {
                queryParameters.put(name, "null");
            } else {
                queryParameters.put(name, toJSON(value));
            }
            return this;
        }

        /**
         * The delegated body(RequestBody) call also clears any form data, so a JSON body set after
         * form calls wins.
         */
        public Instance body(Object body) throws JsonProcessingException {
            method = "POST";
            String json = mapper.writeValueAsString(body);
            body(RequestBody.create(APPLICATION_JSON, json));
            return this;
        }
        
        /**
         * Setting a body drops earlier form data; form does the reverse, so whichever comes last
         * decides the body.
         */
        public Instance body(RequestBody body) {
            method = "POST";
            formData = null;
            requestBody = body;
            return this;
        }
        
        /**
         * The post, put and delete variants each set the method and replace any body or form data;
         * a RequestBody passed in keeps its own media type.
         */
        public Instance post(RequestBody body) {
            method = "POST";
            formData = null;
            requestBody = body;
            return this;
        }
        
        /**
         * Without a content type the bytes go out as application/octet-stream.
         */
        public Instance post(byte[] body) {
            method = "POST";
            formData = null;
            requestBody = RequestBody.create(APPLICATION_OCTET_STREAM, body);
            return this;
        }
        
        /**
         * contentType goes through MediaType.parse; text it cannot parse yields a null media type,
         * and OkHttp then sends the body with no Content-Type header.
         */
        public Instance post(String contentType, byte[] body) {
            method = "POST";
            formData = null;
            requestBody = RequestBody.create(MediaType.parse(contentType), body);
            return this;
        }

        public Instance put(RequestBody body) {
            method = "PUT";
            formData = null;
            requestBody = body;
            return this;
        }
        
        public Instance put(byte[] body) {
            method = "PUT";
            formData = null;
            requestBody = RequestBody.create(APPLICATION_OCTET_STREAM, body);
            return this;
        }

        public Instance put(String contentType, byte[] body) {
            method = "PUT";
            formData = null;
            requestBody = RequestBody.create(MediaType.parse(contentType), body);
            return this;
        }

        /**
         * DELETE without a body; createRequest then takes its no-argument delete branch.
         */
        public Instance delete() {
            method = "DELETE";
            formData = null;
            requestBody = null;
            return this;
        }

        public Instance delete(RequestBody body) {
            method = "DELETE";
            formData = null;
            requestBody = body;
            return this;
        }

        public Instance delete(byte[] body) {
            method = "DELETE";
            formData = null;
            requestBody = RequestBody.create(APPLICATION_OCTET_STREAM, body);
            return this;
        }
        
        public Instance delete(String contentType, byte[] body) {
            method = "DELETE";
            formData = null;
            requestBody = RequestBody.create(MediaType.parse(contentType), body);
            return this;
        }

        public Instance multipart() {
            useMultipart = true;
            return this;
        }
        
        /**
         * Clears requestBody but leaves method untouched, so form after put(...) still sends PUT
         * and form on its own sends POST; a repeated name replaces the earlier value in place.
         */
        public Instance form(String name, Object value) throws JsonProcessingException {
            requestBody = null;
            if (formData == null) {
                formData = new LinkedHashMap<>();
            }
            formData.put(name, value);
            return this;
        }
        
        /**
         * Builds without caller-supplied headers.
         */
        protected Request createRequest() throws JsonProcessingException {
            return createRequest(null);
        }
        
        /**
         * Assembles the call from the per-request state in a fixed order: URL, Authorization,
         * caller headers, form body, then method. The form step must come before the method step
         * because that is where form data turns into requestBody.
         */
        protected Request createRequest(Map<String, String> headers) throws JsonProcessingException {
            Request.Builder requestBuilder;
                        
            {
                // Segments are appended after the base URL's own path and parameters after its own
                // query, each encoded by OkHttp.
                HttpUrl.Builder urlBuilder = getHttpUrl().newBuilder();
                
                for (String pathSegment: pathSegments) {
                    urlBuilder.addPathSegment(pathSegment);
                }
                
                for (Entry<String, String> param: queryParameters.entrySet()) {
                    urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                }

                requestBuilder = new Request.Builder().url(urlBuilder.build());
            }
            
            // Basic credentials are used only when no explicit authorization is set and at least
            // one of username or password is non-null; the encoded header is cached until a setter
            // clears it.
            if (explicitAuthorization != null) {
                requestBuilder.header("Authorization", explicitAuthorization);
            } else if (username != null || password != null) {
                if (authorizationHeader == null) {
                    authorizationHeader = Credentials.basic(username, password);
                }
                requestBuilder.header("Authorization", authorizationHeader);
            }
            
            // addHeader appends, so a caller header whose name is already present is sent
            // alongside the existing one rather than replacing it.
            if (headers != null) {
                for (Entry<String, String> header: headers.entrySet()) {
                    requestBuilder.addHeader(header.getKey(), header.getValue());
                }
            }
            
            if (formData != null) {
                // Each form value becomes a text part holding its JSON, so a string value arrives
                // with its quotes.
                if (useMultipart) {
                    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (Entry<String, Object> entry: formData.entrySet()) {
                        String name = entry.getKey();
                        String json = mapper.writeValueAsString(entry.getValue());                        
                        builder.addFormDataPart(name, json);
                    }
                    requestBody = builder.build();
                } else {
                    // Example: form("a", 1) then form("b", "x") gives a=1&b=%22x%22; each value is
                    // JSON-encoded, then name and value are URL-encoded, and the leading '&' is
                    // removed afterwards.
                    StringBuilder sb = new StringBuilder();
                    for (Entry<String, Object> entry: formData.entrySet()) {
                        // UTF-8 is a charset every Java platform must support, so the empty catch
                        // below is not reached.
                        try {
                            String name = URLEncoder.encode(entry.getKey(), "UTF-8");
                            String json = mapper.writeValueAsString(entry.getValue());
                            String value = URLEncoder.encode(json, "UTF-8");
                            sb.append("&").append(name).append("=").append(value);
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    // Deletes the '&' written before the first pair.
                    if (sb.length() > 0) {
                        sb.deleteCharAt(0);
                    }
                    // The built body is stored in requestBody, which reset clears after the call.
                    requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), sb.toString());
                }
            }

            // With a body, PUT and DELETE are honoured and anything else, including no method at
            // all, becomes POST; without a body only DELETE is honoured and everything else
            // becomes GET.
            if (requestBody != null) {
                Request request;
                if ("PUT".equals(method)) {
                    request = requestBuilder.put(requestBody).build();
                } else if ("DELETE".equals(method)) {
                    request = requestBuilder.delete(requestBody).build();
                } else {
                    request = requestBuilder.post(requestBody).build();
                }
                // Clearing here as well as in reset means a second createRequest on the same state
                // falls back to the default method.
                method = null;
                return request;
            } else {
                Request request;
                if ("DELETE".equals(method)) {
                    request = requestBuilder.delete().build();
                } else {
                    request = requestBuilder.get().build();
                }
                method = null;
                return request;
            }
        }
        
        /**
         * Returns the raw body text. Any non-2xx status becomes an HttpException carrying code,
         * message and body text, and try-with-resources closes the response before reset runs.
         */
        public String get() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    return response.body().string();
                }
            } finally {
                reset();
            }
        }
        
        /**
         * Returns the first JSON scalar of the body as text, not the whole body; see
         * RestClient.getString for the token rules.
         */
        public String getString() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    return RestClient.getString(response);
                }
            } finally {
                reset();
            }
        }

        /**
         * The default covers JSON null, an empty body or a body with no scalar; HTTP errors still
         * throw.
         */
        public String getString(String defaultValue) throws IOException, HttpException {
            String value = getString();
            if (value == null) {
                return defaultValue;
            } else {
                return value;
            }
        }

        /**
         * Same flow as getString with the Boolean conversion.
         */
        public Boolean getBoolean() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    return RestClient.getBoolean(response);
                }
            } finally {
                reset();
            }
        }
        
        /**
         * The default also covers a string other than true or false, which the conversion maps to
         * null.
         */
        public boolean getBoolean(boolean defaultValue) throws IOException, HttpException {
            Boolean value = getBoolean();
            if (value == null) {
                return defaultValue;
            } else {
                return value.booleanValue();
            }
        }
        
        /**
         * Same flow with the Integer conversion.
         */
        public Integer getInt() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    return RestClient.getInteger(response);
                }
            } finally {
                reset();
            }
        }
        
        /**
         * The default applies only to JSON null or no scalar; non-numeric text yields 0, not the
         * default.
         */
        public int getInt(int defaultValue) throws IOException, HttpException {
            Integer value = getInt();
            if (value == null) {
                return defaultValue;
            } else {
                return value.intValue();
            }
        }
        
        /**
         * Same flow with the Long conversion.
         */
        public Long getLong() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    return RestClient.getLong(response);
                }
            } finally {
                reset();
            }
        }
        
        /**
         * Falls back like getInt(int): non-numeric text gives 0, not the default.
         */
        public long getLong(long defaultValue) throws IOException, HttpException {
            Long value = getLong();
            if (value == null) {
                return defaultValue;
            } else {
                return value.longValue();
            }
        }
        
        /**
         * Same flow with the float conversion.
         */
        public Float getFloat() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    return RestClient.getFloat(response);
                }
            } finally {
                reset();
            }
        }
        
        /**
         * Falls back only when no scalar or a JSON null is found.
         */
        public float getFloat(float defaultValue) throws IOException, HttpException {
            Float value = getFloat();
            if (value == null) {
                return defaultValue;
            } else {
                return value.floatValue();
            }
        }
        
        /**
         * Same flow with the double conversion.
         */
        public Double getDouble() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    return RestClient.getDouble(response);
                }
            } finally {
                reset();
            }
        }
        
        /**
         * Falls back only when no scalar or a JSON null is found.
         */
        public double getDouble(double defaultValue) throws IOException, HttpException {
            Double value = getDouble();
            if (value == null) {
                return defaultValue;
            } else {
                return value.doubleValue();
            }
        }
        
        /**
         * Streams the body through JsonObjectIterator and returns the first item it yields, or
         * null when it yields none; no further items are taken before the response is closed.
         */
        public <T> T get(Class<T> returnType) throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    T value = null;
                    InputStream in = response.body().byteStream();
                    JsonParser parser = factory.createParser(in);
                    JsonObjectIterator<T> iterator = new JsonObjectIterator<T>(returnType, mapper, parser); 
                    if (iterator.hasNext()) {
                        value = iterator.next();
                    }
                    return value;
                }
            } finally {
                reset();
            }
        }

        /**
         * Drains the iterator into an ArrayList in body order; a body with no items gives an empty
         * list, not null.
         */
        public <T> List<T> getList(Class<T> returnClass) throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }

                    InputStream in = response.body().byteStream();
                    JsonParser parser = factory.createParser(in);
                    JsonObjectIterator<T> iterator = new JsonObjectIterator<T>(returnClass, mapper, parser);
                    List<T> items = new ArrayList<>();
                    while (iterator.hasNext()) {
                        T item = iterator.next();
                        items.add(item);
                    }
                    return items;
                }
            } finally {
                reset();
            }
        }
        
        /**
         * On a 2xx answer the response stays open: the returned iterator owns it and closes it
         * after the last object. On any other answer body().string() reads the body and closes it.
         * getIterator, getMapIterable and getMapIterator do the same.
         */
        public <T> JsonObjectIterable<T> getIterable(Class<T> returnClass) throws IOException, HttpException {
            Request request = createRequest();
            try {
                Response response = getClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = factory.createParser(in);
                // The X-RowCount value, or -1 without that header, is handed to the iterator.
                JsonObjectIterator<T> iterator = new JsonObjectIterator<T>(returnClass, mapper, parser, getRowCount(response));
                return new JsonObjectIterable<T>(iterator);
            } finally {
                // Resetting here does not touch the response the iterator holds, so the builder is
                // free for the next chain while the caller is still reading.
                reset();
            }
        }

        /**
         * Like getIterable but hands back the bare iterator; reset runs before the caller reads
         * any item, which is harmless since the request is already sent.
         */
        public <T> JsonObjectIterator<T> getIterator(Class<T> returnClass) throws IOException, HttpException {
            Request request = createRequest();
            try {
                Response response = getClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = factory.createParser(in);
                return new JsonObjectIterator<T>(returnClass, mapper, parser, getRowCount(response));
            } finally {
                reset();
            }
        }
        
        /**
         * Reads the first object into a LinkedHashMap, keeping the JSON field order; null when the
         * body yields none.
         */
        public Map<String, String> getMap() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }
                    Map<String, String> value = null;
                    InputStream in = response.body().byteStream();
                    JsonParser parser = factory.createParser(in);
                    JsonObjectIterator<Map<String, String>> iterator = new JsonObjectIterator<>(LinkedHashMap.class, mapper, parser); 
                    if (iterator.hasNext()) {
                        value = iterator.next();
                    }
                    return value;
                }
            } finally {
                reset();
            }
        }

        /**
         * Every object as an insertion-ordered map, in body order; an empty list when there are
         * none.
         */
        public List<Map<String, String>> getMapList() throws IOException, HttpException {
            Request request = createRequest();
            try {
                try (Response response = getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                    }

                    InputStream in = response.body().byteStream();
                    JsonParser parser = factory.createParser(in);
                    JsonObjectIterator<Map<String, String>> iterator = new JsonObjectIterator<>(LinkedHashMap.class, mapper, parser);
                    List<Map<String, String>> items = new ArrayList<>();
                    while (iterator.hasNext()) {
                        Map<String, String> item = iterator.next();
                        items.add(item);
                    }
                    return items;
                }
            } finally {
                reset();
            }
        }
        
        /**
         * Map form of getIterable, passing the row count the same way.
         */
        public JsonObjectIterable<Map<String, String>> getMapIterable() throws IOException, HttpException {
            Request request = createRequest();
            try {
                Response response = getClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = factory.createParser(in);
                JsonObjectIterator<Map<String, String>> iterator = new JsonObjectIterator<>(LinkedHashMap.class, mapper, parser, getRowCount(response));
                return new JsonObjectIterable<Map<String, String>>(iterator);
            } finally {
                reset();
            }
        }

        /**
         * Map form of getIterator; the caller reads items after reset has already run.
         */
        public JsonObjectIterator<Map<String, String>> getMapIterator() throws IOException, HttpException {
            Request request = createRequest();
            try {
                Response response = getClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(), response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = factory.createParser(in);
                return new JsonObjectIterator<>(LinkedHashMap.class, mapper, parser, getRowCount(response));
            } finally {
                reset();
            }
        }

    }
    
    /**
     * OkHttp Authenticator that answers an authentication challenge by resending the original
     * request with a basic Authorization header built from the stored username and password.
     */
    public static class BasicAuthenticator implements Authenticator {
        private String username;
        private String password;
        
        public BasicAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }
        
        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            // The credential is encoded afresh on each challenge rather than cached.
            String credential = Credentials.basic(username, password);
            // header, unlike addHeader, replaces any Authorization value the original request
            // carried.
            return response.request().newBuilder().header("Authorization", credential).build();
        }
    }
}
