// Stand-in for the privacy SDK's list pages (com.baidu.sofire, a privacy-compliance service that can't be had here): the page's title and, on the
// user's page, the account it is about. Declared in the app's manifest, as the SDK's manifest would be merged.
package com.baidu.sofire.xclient.privacycontrol.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DoubleListActivity extends Activity {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_TITLE) + (account == null ? "" : "\n" + account));
        setContentView(text);
    }
}
