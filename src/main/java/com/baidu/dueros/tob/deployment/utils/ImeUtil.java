/*
 * Shows or hides the soft keyboard for a text box, through the InputMethodManager taken from the
 * box's own Context.
 */
package com.baidu.dueros.tob.deployment.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard for a text box.
 */
public class ImeUtil {
    public static void showSoftKeyboard(EditText editText) {
        // Focus comes first because showSoftInput acts on the focused view.
        editText.requestFocus();
        imm(editText).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(EditText editText) {
        // Hiding goes by the box's window token rather than by focus.
        imm(editText).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private static InputMethodManager imm(EditText editText) {
        return (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
