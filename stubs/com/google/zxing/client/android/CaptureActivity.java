/*
 * Stand-in for zxing's Android scanner screen (not served by any registry). The camera is a device,
 * so an edit field stands for what the camera reads; the button answers RESULT_OK with the text,
 * its format and its type as zxing's own ResultParser (com.google.zxing:core) names them.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setHint("QR-Code");
        Button scan = new Button(this);
        scan.setId(android.R.id.button1);
        scan.setText("Scan");
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Result result = new Result(code.getText().toString(), null, null, BarcodeFormat.QR_CODE);
                Intent data = new Intent();
                data.putExtra("CONTENT", result.getText());
                data.putExtra("FORMAT", result.getBarcodeFormat().toString());
                data.putExtra("TYPE", ResultParser.parseResult(result).getType().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(scan);
        setContentView(layout);
    }
}
