/*
 * Class holding only a package-private static timeout constant of 10.
 */
package com.example.net.impl;

public class HttpClient {
    static final int timeout = 10;
}
