// Stand-in for the search bar of the scut.carson_ho.searchview library (not served by any registry): a
// back arrow and a search box; the keyboard's search or Enter key searches for the text typed.
package scut.carson_ho.searchview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {
    private final EditText editText;
    private ICallBack searchCallBack;
    private bCallBack backCallBack;

    /**
     * Only LinearLayout reads attrs here, so this stub ignores the library's own styling
     * attributes (text size, color, hint, block height and color) and keeps no search history
     * list, both of which the library's SearchView provides.
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(context);
        back.setText("<");
        back.setPadding(16, 16, 16, 16);
        back.setOnClickListener(v -> {
            if (backCallBack != null) {
                backCallBack.backAciton();
            }
        });
        addView(back);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint("搜索");
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                return false;
            }
            if (searchCallBack != null) {
                searchCallBack.searchAciton(editText.getText().toString());
            }
            return true;
        });
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setOnClickSearch(ICallBack callBack) {
        searchCallBack = callBack;
    }

    public void setOnClickBack(bCallBack callBack) {
        backCallBack = callBack;
    }
}
