package com.baidu.dueros.libdlp.bean;

/** Base of directive payloads. */
public class Payload {
}
