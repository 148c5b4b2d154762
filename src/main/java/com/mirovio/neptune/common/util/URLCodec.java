/*
 * Applies one function to each "/"-separated segment of a URL's path and leaves everything before
 * the path as is: encodeUrl uses Guava's path segment escaper, decodeUrl URLDecoder with UTF-8.
 * Decoding an encoded URL gives the input back, as PathRulesTest checks.
 */
package com.mirovio.neptune.common.util;

import com.google.common.net.UrlEscapers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Percent-encodes and decodes the path segments of a URL. The scheme, the host and the "/"
 * separators are kept, e.g. "https://host/my show/a.mp4" becomes "https://host/my%20show/a.mp4".
 */
public final class URLCodec {

    private URLCodec() {
    }

    public static String encodeUrl(String url) {
        return mapPathSegments(url, UrlEscapers.urlPathSegmentEscaper()::escape);
    }

    public static String decodeUrl(String url) {
        // A "+" in a path is a plus sign, not a space, so it is kept as it is.
        return mapPathSegments(url, segment -> URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    private static String mapPathSegments(String url, UnaryOperator<String> segmentMapper) {
        int schemeEnd = url.indexOf("://");
        int pathStart = schemeEnd < 0 ? 0 : url.indexOf('/', schemeEnd + 3);
        if (pathStart < 0) {
            return url;
        }
        // Limit -1 keeps empty segments, so the leading "/" (first segment "") and a trailing "/"
        // survive the join.
        return url.substring(0, pathStart) + Arrays.stream(url.substring(pathStart).split("/", -1))
                .map(segmentMapper)
                .collect(Collectors.joining("/"));
    }
}
