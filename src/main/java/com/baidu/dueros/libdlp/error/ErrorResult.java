/*
 * Six network failure kinds, whose codes 1 to 6 follow declaration order, so each code is
 * ordinal() + 1.
 */
package com.baidu.dueros.libdlp.error;

/** Network failure kinds, each with its code and message. */
public enum ErrorResult {
    TYPE_HTTP_ERROR(1, "network unreachable"),
    TYPE_OUTOFTIME(2, "request timeout"),
    TYPE_SOCKET(3, "socket error"),
    TYPE_IO(4, "io error"),
    TYPE_RUN(5, "runtime error"),
    TYPE_OTHER_EXCEPTION(6, "other error");

    /**
     * Set once by the constructor and never changed.
     */
    private final int code;
    private final String msg;

    ErrorResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
