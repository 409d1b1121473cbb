/*
 * Two kinds of audio item: MUSIC and UNIT.
 */
package com.baidu.dueros.libdlp.bean.screen;

public enum AudioItemType {
    MUSIC, UNIT
}
