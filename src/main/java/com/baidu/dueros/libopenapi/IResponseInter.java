package com.baidu.dueros.libopenapi;

/** A parsed server answer: its status and its payload. */
public interface IResponseInter<T> {
    Status getStatus();

    T getTarget();

    void setStatus(Status status);

    void setTarget(T target);
}
