/*
 * Push implementation whose send prints the given message to standard output.
 */
package com.example.push.impl;

import com.example.push.Push;

public class PushImpl implements Push {
    @Override
    public void send(String message) {
        System.out.println(message);
    }
}
