/*
 * Detail levels for HTTP logging, declared from least to most output. Code can compare them with
 * ordinal() or compareTo, so NONE < BASIC < HEADERS < BODY holds in declaration order.
 */
package com.lanlatro.aipeilian.practice.http.interceptor.logging;

/**
 * Shares its simple name with java.util.logging.Level. Inside this package the simple name
 * resolves to this enum, which is why JulLogHelper has to spell the JDK class out in full.
 */
public enum Level {
    /** No logs. */
    NONE,
    /**
     * Logs request and response lines.
     * <p>
     * Example:
     * <pre>{@code
     * --> POST /greeting HTTP/1.1
     * <-- HTTP/1.1 200 OK
     * }</pre>
     */
    BASIC,
    /**
     * Logs request and response lines and their respective headers.
     * <p>
     * Example:
     * <pre>{@code
     * --> POST /greeting HTTP/1.1
     * Host: example.com
     * Content-Type: plain/text
     * Content-Length: 3
     * --> END POST
     *
     * <-- HTTP/1.1 200 OK
     * Content-Type: plain/text
     * Content-Length: 6
     * <-- END HTTP
     * }</pre>
     */
    HEADERS,
    /**
     * Logs request and response lines and their respective headers and bodies (if present).
     * <p>
     * Example:
     * <pre>{@code
     * --> POST /greeting HTTP/1.1
     * Host: example.com
     * Content-Type: plain/text
     * Content-Length: 3
     *
     * Hi?
     * --> END POST
     *
     * <-- HTTP/1.1 200 OK
     * Content-Type: plain/text
     * Content-Length: 6
     *
     * Hello!
     * <-- END HTTP
     * }</pre>
     */
    BODY
}
