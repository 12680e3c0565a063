/*
 * Selects which configured host base createURL prefixes to a path.
 */
package com.alvitra.http;

public enum HttpUrlType {
    URL_HOST_API, URL_HOST_ASK, URL_HOST_SHOP
}
