/*
 * Small replacement written for this project, standing in for the AWS API Gateway
 * mobile connector library (not served by any registry). Only the members the app calls.
 *
 * build(Class) gives a java.lang.reflect.Proxy of a client interface annotated with @Service.
 * Its execute(ApiRequest) sends the request with HttpURLConnection to the @Service endpoint
 * joined with the request path (one slash between), signed with core's AWS4Signer
 * (service "execute-api") when a credentials provider was given.
 * Setting: the system property "apigateway.endpoint" (e.g. https://127.0.0.1:18443), when set,
 * replaces scheme, host and port of the @Service endpoint; the endpoint's path is kept.
 */
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.amazonaws.util.AwsHostNameUtils;
import com.amazonaws.util.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;

public class ApiClientFactory {
    private static final String ENDPOINT_PROPERTY = "apigateway.endpoint";
    private static final String SERVICE_NAME = "execute-api";
    private static final String DEFAULT_REGION = "us-east-1";
    private static final int TIMEOUT_MS = 30000;

    private AWSCredentialsProvider provider;

    public ApiClientFactory() {
    }

    /** Credentials used to sign every request of the clients built afterwards. */
    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        this.provider = provider;
        return this;
    }

    /** A client for the given @Service interface; only its execute(ApiRequest) does work. */
    public <T> T build(final Class<T> apiClass) {
        Service service = apiClass.getAnnotation(Service.class);
        if (service == null) {
            throw new IllegalArgumentException(apiClass.getName() + " has no @Service annotation");
        }
        final String endpoint = service.endpoint();
        final AWSCredentialsProvider clientProvider = provider;
        Object client = Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[] {apiClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (method.getDeclaringClass() == Object.class) {
                            if ("equals".equals(name)) {
                                return proxy == args[0];
                            }
                            if ("hashCode".equals(name)) {
                                return System.identityHashCode(proxy);
                            }
                            return apiClass.getName() + "(" + endpoint + ")";
                        }
                        if ("execute".equals(name) && args != null && args.length == 1
                                && args[0] instanceof ApiRequest) {
                            return execute(endpoint, clientProvider, (ApiRequest) args[0]);
                        }
                        // Other interface methods return null here, whereas the library's client
                        // builds and sends a request from each method's @Operation path and HTTP
                        // method and converts the answer.
                        return null;
                    }
                });
        return apiClass.cast(client);
    }

    static ApiResponse execute(String serviceEndpoint, AWSCredentialsProvider provider,
                               ApiRequest request) {
        URI service = URI.create(serviceEndpoint);
        String scheme = service.getScheme();
        String authority = service.getRawAuthority();
        String override = System.getProperty(ENDPOINT_PROPERTY);
        if (override != null && override.trim().length() > 0) {
            URI target = URI.create(override.trim());
            scheme = target.getScheme();
            authority = target.getRawAuthority();
        }
        String basePath = service.getRawPath() == null ? "" : service.getRawPath();
        while (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        String path = request.getPath() == null ? "" : request.getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }

        String region = AwsHostNameUtils.parseRegionName(service.getHost(), SERVICE_NAME);
        if (region == null) {
            region = DEFAULT_REGION;
        }

        HttpMethodName method = request.getHttpMethod() == null ? HttpMethodName.GET
                : request.getHttpMethod();
        byte[] body = request.getBody() == null ? new byte[0]
                : request.getBody().getBytes(java.nio.charset.Charset.forName("UTF-8"));

        DefaultRequest<Void> signable = new DefaultRequest<Void>(SERVICE_NAME);
        signable.setEndpoint(URI.create(scheme + "://" + authority + basePath));
        signable.setResourcePath("/" + path);
        signable.setHttpMethod(method);
        for (Map.Entry<String, String> p : request.getParameters().entrySet()) {
            signable.addParameter(p.getKey(), p.getValue());
        }
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            signable.addHeader(h.getKey(), h.getValue());
        }
        // Content always set, so the signer keeps the parameters in the query string.
        signable.setContent(new ByteArrayInputStream(body));
        if (provider != null) {
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName(SERVICE_NAME);
            signer.setRegionName(region);
            signer.sign(signable, provider.getCredentials());
        }

        StringBuilder url = new StringBuilder();
        url.append(scheme).append("://").append(authority).append(basePath).append('/')
                .append(HttpUtils.urlEncode(path, true));
        String separator = "?";
        for (Map.Entry<String, String> p : signable.getParameters().entrySet()) {
            url.append(separator).append(HttpUtils.urlEncode(p.getKey(), false)).append('=');
            if (p.getValue() != null) {
                url.append(HttpUtils.urlEncode(p.getValue(), false));
            }
            separator = "&";
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> h : signable.getHeaders().entrySet()) {
                // Host and Content-Length are written by HttpURLConnection itself (same values).
                if ("Host".equalsIgnoreCase(h.getKey()) || "Content-Length".equalsIgnoreCase(h.getKey())) {
                    continue;
                }
                connection.setRequestProperty(h.getKey(), h.getValue());
            }
            boolean sendBody = method == HttpMethodName.POST || method == HttpMethodName.PUT
                    || method == HttpMethodName.PATCH
                    || (request.getBody() != null && method != HttpMethodName.GET
                        && method != HttpMethodName.HEAD);
            if (sendBody) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int statusCode = connection.getResponseCode();
            String statusText = connection.getResponseMessage();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    content.write(buffer, 0, n);
                }
                in.close();
            }
            return new ApiResponse(statusCode, statusText, content.toByteArray());
        } catch (IOException e) {
            throw new ApiClientException("Error sending " + method + " " + url + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
