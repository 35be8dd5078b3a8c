/*
 * Prints throwables as stack traces and other objects as lines on standard output.
 */
package com.example.manasoftmobile;

public class Logger {

    public static void print(Object o) {
        if (o instanceof Throwable) {
            ((Throwable) o).printStackTrace();
        } else {
            System.out.println(o);
        }
    }

    public static void log(Object o) {
        print(o);
    }
}
