/*
 * Bug report form. The send button posts non-empty text, with the account's username and the
 * platform name, to the report endpoint through GardeMexServiceClient. On success it shows a toast
 * and opens the menu in a cleared task. On failure it only closes the dialog and logs the error,
 * so the text stays in place for another try.
 */
package com.gardemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gardemex.android.VpnAccount;
import com.gardemex.gardemex.R;
import com.gardemex.service.GardeMexServiceClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Report Bug activity
 * Handles bug report
 */
public class ReportBugActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent as the platform_type parameter of every report.
     */
    private static final String PLATFORM_TYPE = "Android";

    private EditText reportEditText;
    private Button sendButton;

    AsyncHttpResponseHandler reportResponseHandler = new AsyncHttpResponseHandler() {

        public void onSuccess(String response)
        {
            dismissProgressDialog();
            Log.i("Report response", response);
            Toast.makeText(getBaseContext(), getString(R.string.report_sent), Toast.LENGTH_LONG).show();
            // Clearing the task removes the report screen, so Back from the menu does not return
            // to it.
            Intent intent = new Intent(getBaseContext(), MenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // The user gets no message on failure; the form keeps its text.
        public void onFailure(Throwable error, String content)
        {
            dismissProgressDialog();
            Log.e("Report response", String.valueOf(error.getLocalizedMessage()));
        }
    };
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bug);

        reportEditText = (EditText) findViewById(R.id.editTextBugReport);
        sendButton = (Button) findViewById(R.id.bug_report_send_button);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String report = reportEditText.getText().toString();
        // An empty field sends nothing and shows no message; text made only of spaces is not empty
        // and is sent.
        if (!report.isEmpty()) {
            showProgressDialog();
            final VpnAccount currentAccount = VpnAccount.getInstance();
            Map<String, String> params = new HashMap<String, String>();
            // The username comes from the shared VpnAccount.
            params.put("username", currentAccount.getUserName());
            params.put("content", report);
            params.put("platform_type", PLATFORM_TYPE);

            GardeMexServiceClient.sendRequest("updater/inapp_purchase/report_bug.php",
                                            params,
                                            reportResponseHandler);
        }
    }
}
