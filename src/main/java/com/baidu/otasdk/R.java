package com.baidu.otasdk;

public final class R {

    private R() {
    }
}
