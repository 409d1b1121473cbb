package com.baidu.dueros.libdlp.bean.screen;

/** The player card's buttons, by control name. */
public enum ButtonClicked {
    PLAY_PAUSE, PREVIOUS, NEXT, FAVORITE, REPEAT, SHOW_PLAYLIST, SHOW_FAVORITE_LIST, THUMBS_UP, THUMBS_DOWN
}
