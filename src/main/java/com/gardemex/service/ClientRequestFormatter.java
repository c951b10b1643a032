package com.gardemex.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a GET address: base + script + "?" + the url-encoded attributes in the order added.
 * The base is the one the "gardemex.api.url" system property names, or the given one.
 */
public class ClientRequestFormatter {

    private final String base;
    private final String script;
    private final StringBuilder query = new StringBuilder();

    public ClientRequestFormatter(String base, String script) {
        this.base = System.getProperty("gardemex.api.url", base);
        this.script = script;
    }

    public void addAttribute(String name, String value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(name)).append('=').append(encode(value));
    }

    public String getUrl() {
        return query.length() > 0 ? base + script + "?" + query : base + script;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
