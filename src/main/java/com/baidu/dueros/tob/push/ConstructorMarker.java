package com.baidu.dueros.tob.push;

/**
 * An empty type whose only role is to select the public constructor.
 */
public final class ConstructorMarker {
}
