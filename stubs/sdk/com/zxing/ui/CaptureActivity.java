// Stand-in for the bundled barcode and QR code scanner com.zxing.ui.CaptureActivity (not in any served
// zxing package; the camera is a device): the user enters what the scan reads, and OK returns it as the
// result's "result_text"; back cancels.
package com.zxing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText scan = new EditText(this);
        scan.setId(android.R.id.edit);
        root.addView(scan);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("result_text", scan.getText().toString()));
            finish();
        });
        root.addView(ok);
        setContentView(root);
    }
}
