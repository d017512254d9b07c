/*
 * Shows one barcode scan result: the raw value, the parsed GS1 fields, a snapshot image, and data
 * fetched from a remote service for the GTIN, batch and serial number. Widgets are bound in
 * onViewCreated, and the result is read from the fragment arguments on each resume; the arguments
 * are cleared on pause, so a result is shown once. While resumed, the fragment registers itself in
 * ImageSaveTask.activeResultFragment, which lets the background save task push the snapshot file
 * name to showImage. Hide and show are routed through onPause and onResume, so a hidden fragment
 * behaves as paused.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import com.android.volley.NoConnectionError;

import com.google.android.gms.common.api.CommonStatusCodes;

import com.google.android.gms.vision.barcode.Barcode;

import drap.dris.barcode.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The result fragment shows the decoded barcode fields and the data
 * fetched for them from the remote service.
 */
public class ResultFragment extends Fragment {
    private Context context;
    private Activity activity;
    private BeepPlayer beepPlayer;
    private LayoutInflater inflater;
    // Widgets
    private TextView rawValueText;
    private TableLayout barcodeTable;
    private TableLayout remoteDataTable;
    private View separatorView;
    private TextView errorText;
    private TextView verifyErrorText;
    private ImageView barcodeImage;
    private ImageView progressSpinner;
    private TextView progressText;
    private AnimationDrawable spinnerAnimation;
    private LinearLayout newVersionLayout;
    private LinearLayout noticeLayout;
    private TextView noticeText;
    private LinearLayout statusLayout;
    private TextView statusText;
    // Instance state fields
    private int resultCode;
    private Barcode barcode;
    /**
     * True when the arguments named an image, meaning the scan arrived with its snapshot;
     * refreshResultViews then plays no beep.
     */
    private boolean imageLoaded;

    /**
     * Does nothing when the arguments are null, as they are after onPause cleared them, so the
     * views keep their last content until new arguments arrive.
     */
    private void restoreFromBundle() {
        Bundle args = getArguments();
        if (args != null) {
            imageLoaded = false;
            // A missing ResultCode defaults to ERROR, which is not SUCCESS and so is shown as a
            // failure.
            resultCode = args.getInt("ResultCode", CommonStatusCodes.ERROR);
            barcode = args.getParcelable("Barcode");
            String imageName = args.getString("ImageName");
            if (imageName != null) {
                showImage(imageName);
                imageLoaded = true;
            }
            refreshResultViews();
        }
    }

    // Get authentication token to access remote service
    private String getApiToken() {
        // Any exception in decoding is swallowed and leaves an empty string, which still sends a
        // Bearer header with no token.
        String result = "";
        try {
            String tokenEncoded = "el9yQ2ZvbG9ha0wwYXA4LTBnNUg1UFh5bzJFY1lCaFRKdGxKQ1lkQ2l4bw" + "==";
            byte[] data = Base64.decode(tokenEncoded, Base64.DEFAULT);
            result = new String(data, "UTF-8");
        } catch (Exception e) { }
        return result;
    }

    // Send request to remote server with three barcode field values
    private void fetchBarcodeData(String gs1Code, String batch, String serial) {
        // A registry.url system property replaces the default host. Each parameter is URI-encoded,
        // so spaces or ampersands in a batch number stay inside its value.
        String targetUrl = System.getProperty("registry.url", "https://api.registry.example") +
                "/api/v1/products/barcode_data?" +
                "v=" + "1.5" + "&" + "gtin=" + Uri.encode(gs1Code) + "&batch_no=" + Uri.encode(batch) +
                "&serial_no=" + Uri.encode(serial);
        // The spinner and separator stay visible until one of the two listeners runs; Volley
        // delivers both listeners on the main thread, so they may touch views directly.
        separatorView.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        spinnerAnimation.start();
        JSONObject jsonRequest = null;
        Response.Listener<JSONObject> reqSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showRemoteData(response);
            }
        };
        Response.ErrorListener reqError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showRemoteError(error);
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, targetUrl, jsonRequest, reqSuccess, reqError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                // Called by Volley when it performs the request, so the token is decoded then
                // rather than once up front.
                headerMap.put("Authorization", "Bearer " + getApiToken());
                return headerMap;
            }
        };
        int socketTimeout = 5000;
        int maxRetries = 2;
        float backoffMultiplier = 1.0f;
        // The first attempt waits 5 s. Volley grows the timeout by the timeout times the
        // multiplier, so with 1.0 and 2 retries the three attempts get 5, 10 and 20 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);
        jsonObjectRequest.setRetryPolicy(policy);
        // The request goes through the shared queue, which is built from this activity's
        // application context.
        RequestManager.getInstance(activity).addToRequestQueue(jsonObjectRequest);
    }

    // Show the new version, notice and status fields and strip them from the data
    private void showNoticeFields(JSONObject jsonData) {
        // Each key has its own try, so a missing or non-string value in one does not stop the
        // others. Keys are removed so showRemoteData does not list them as rows, but a non-string
        // value throws before remove, so that key stays and later appears as a row.
        String noticeStr = null, newVerStr = null, statusStr = null;
        try {
            if (!jsonData.isNull("new_version")) {
                newVerStr = (String) jsonData.get("new_version");
            }
            jsonData.remove("new_version");
        } catch (Exception e) {}
        try {
            if (!jsonData.isNull("notice")) {
                noticeStr = (String) jsonData.get("notice");
            }
            jsonData.remove("notice");
        } catch (Exception e) {}
        try {
            if (!jsonData.isNull("status")) {
                statusStr = (String) jsonData.get("status");
            }
            jsonData.remove("status");
        } catch (Exception e) {}
        if (newVerStr != null) {
            newVersionLayout.setVisibility(View.VISIBLE);
            final String openUrl = newVerStr;
            View.OnClickListener openUrlListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the new_version URL in whatever app handles ACTION_VIEW for it.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                    startActivity(viewIntent);
                }
            };
            newVersionLayout.setOnClickListener(openUrlListener);
        }
        if (noticeStr != null) {
            noticeLayout.setVisibility(View.VISIBLE);
            noticeText.setText(noticeStr);
        }
        if (statusStr != null) {
            statusLayout.setVisibility(View.VISIBLE);
            // The status text is rendered as HTML markup.
            statusText.setText(Html.fromHtml(statusStr));
        }
    }

    // Add selected barcode fields to table widget for display
    private void showBarcodeFields(Hashtable<String, String> barcodeFields) {
        // Remove all fields if previously set
        barcodeTable.removeAllViews();
        // Rows follow the sorted key order, not the Hashtable's iteration order.
        List<String> keyList = Collections.list(barcodeFields.keys());
        Collections.sort(keyList);
        for (String key : keyList) {
            // Inflating with a null root returns the layout's root view. The TableRow inside it is
            // detached from that root before it is added, because a view that has a parent cannot
            // be added elsewhere.
            View viewRow = inflater.inflate(R.layout.bd_row, null);
            TableRow bcRow = viewRow.findViewById(R.id.bd_row);
            TextView bcFieldName = (TextView) bcRow.getChildAt(0);
            TextView bcFieldVal = (TextView) bcRow.getChildAt(1);
            String appIdName = Gs1Parser.getApplicationIdentifierName(key);
            bcFieldName.setText(appIdName + ":");
            bcFieldVal.setText(barcodeFields.get(key));
            ViewGroup bcRowParent = (ViewGroup) bcRow.getParent();
            bcRowParent.removeView(bcRow);
            barcodeTable.addView(bcRow);
        }
    }

    // Process JSON response data, adding to view
    private void showRemoteData(JSONObject response) {
        spinnerAnimation.stop();
        progressSpinner.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        remoteDataTable.setVisibility(View.VISIBLE);
        // Falls back to an empty object when the response lacks a data object, which leads to the
        // no-data message.
        JSONObject remoteFields = new JSONObject();
        try {
            remoteFields = response.getJSONObject("data");
        } catch (Exception e) { }
        remoteDataTable.removeAllViews();
        // Notice keys are stripped first, so a response holding only those keys still counts as
        // empty.
        showNoticeFields(remoteFields);
        if (remoteFields.length() == 0) {
            verifyErrorText.setVisibility(View.VISIBLE);
            verifyErrorText.setText("No data found in ACME database");
        }
        Iterator<String> fieldKeys = remoteFields.keys();
        while(fieldKeys.hasNext()) {
            String key = fieldKeys.next();
            String val = null;
            try {
                // A non-string value fails the cast and leaves val null, so its row shows an empty
                // value.
                val = (String) remoteFields.get(key);
            } catch (Exception e) { }
            View viewRow = inflater.inflate(R.layout.bd_row, null);
            TableRow bcRow = viewRow.findViewById(R.id.bd_row);
            TextView bcFieldName = (TextView) bcRow.getChildAt(0);
            TextView bcFieldVal = (TextView) bcRow.getChildAt(1);
            bcFieldName.setText(key + ":");
            bcFieldVal.setText(val);
            ViewGroup bcRowParent = (ViewGroup) bcRow.getParent();
            bcRowParent.removeView(bcRow);
            remoteDataTable.addView(bcRow);
        }
    }

    private void showRemoteError(VolleyError error) {
        spinnerAnimation.stop();
        progressSpinner.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        verifyErrorText.setVisibility(View.VISIBLE);
        String errorMsg = "Sorry, technical error occurred";
        // Volley error subclasses are checked in this order; any other type keeps the generic
        // message.
        if (error instanceof NoConnectionError) {
            errorMsg = "Can't connect to server, please check your internet settings";
        } else if (error instanceof ServerError) {
            errorMsg = "Sorry, server error occurred";
        } else if (error instanceof AuthFailureError) {
            errorMsg = "App authentication failed";
        } else if (error instanceof ParseError) {
            errorMsg = "Sorry, error parsing response";
        } else if (error instanceof TimeoutError) {
            errorMsg = "Request timeout, please try again";
        }
        verifyErrorText.setText(errorMsg);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // showImage depends on this context, so it needs the view to exist first.
        context = view.getContext();
        rawValueText = view.findViewById(R.id.raw_value);
        barcodeTable = view.findViewById(R.id.barcode_data);
        remoteDataTable = view.findViewById(R.id.remote_data_table);
        separatorView = view.findViewById(R.id.separator);
        errorText = view.findViewById(R.id.bd_error);
        verifyErrorText = view.findViewById(R.id.verify_error);
        barcodeImage = view.findViewById(R.id.barcode_image);
        progressText = view.findViewById(R.id.progressText);
        progressSpinner = view.findViewById(R.id.progressSpinner);
        progressSpinner.setBackgroundResource(R.drawable.loader_sqr);
        // The loader background is an animation drawable; fetchBarcodeData starts it, and both
        // response handlers stop it.
        spinnerAnimation = (AnimationDrawable)progressSpinner.getBackground();
        newVersionLayout = view.findViewById(R.id.new_version);
        noticeLayout = view.findViewById(R.id.notice);
        noticeText = view.findViewById(R.id.notice_text);
        statusLayout = view.findViewById(R.id.status);
        statusText = view.findViewById(R.id.status_text);
    }

    public void showImage(String fileName) {
        String imagePath = context.getFilesDir() + "/" + fileName;
        // decodeFile returns null when the file is missing or unreadable, which clears the image.
        Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
        barcodeImage.setImageBitmap(imageBitmap);
        barcodeImage.invalidate();
    }

    protected void refreshResultViews() {
        // Every section starts hidden, so a new result never shows sections left over from the
        // previous one.
        barcodeTable.setVisibility(View.GONE);
        rawValueText.setVisibility(View.GONE);
        remoteDataTable.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        verifyErrorText.setVisibility(View.GONE);
        noticeLayout.setVisibility(View.GONE);
        newVersionLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        // If there's a result, decode and populate barcode view
        if (resultCode == CommonStatusCodes.SUCCESS) {
            if (barcode != null) {
                Gs1Parser parser = new Gs1Parser(barcode.rawValue);
                rawValueText.setVisibility(View.VISIBLE);
                String rawValue = parser.getFields().remove("raw");
                // Each 0x1D separator in the raw value is swapped for the visible character 0x25C6
                // before display.
                rawValue = rawValue.replace((char) 0x1D, (char) 0x25C6);
                rawValueText.setText("[" + rawValue + "]");
                if (parser.isValid()) {
                    // The two tones mark success and failure for 100 ms; no beep plays when the
                    // image arrived with the result.
                    if (!imageLoaded) beepPlayer.playTone(ToneGenerator.TONE_CDMA_LOW_PBX_SLS, 100);
                    barcodeTable.setVisibility(View.VISIBLE);
                    showBarcodeFields(parser.getFields());
                    // The remote lookup starts only for input that parses as valid GS1.
                    fetchBarcodeData(parser.getGtin(), parser.getBatchNumber(), parser.getSerialNumber());
                } else {
                    if (!imageLoaded) beepPlayer.playTone(ToneGenerator.TONE_SUP_ERROR, 100);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.decode_error);
                }
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.barcode_failure);
            }
        } else {
            errorText.setVisibility(View.VISIBLE);
            String failMsg = getString(R.string.barcode_error);
            // For a non-success code, the status name is inserted into the barcode_error format
            // string.
            String statusMsg = CommonStatusCodes.getStatusCodeString(resultCode);
            errorText.setText(String.format(failMsg, statusMsg));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One tone generator is built per fragment instance and reused for every result.
        beepPlayer = new BeepPlayer();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load inflater for inserting fields into barcode table
        this.inflater = inflater;
        return inflater.inflate(R.layout.barcode_result, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Treating hide and show as pause and resume makes the ImageSaveTask registration and the
        // argument handling follow visibility.
        if (hidden) onPause(); else onResume();
    }

    // Detach from the image saving task
    @Override
    public void onPause() {
        super.onPause();
        ImageSaveTask.activeResultFragment = null;
        // Clearing the arguments makes the next resume skip restoring unless new arguments were
        // set in between.
        setArguments(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before restoring lets a waiting ImageSaveTask find this fragment as soon as
        // it resumes.
        ImageSaveTask.activeResultFragment = this;
        restoreFromBundle();
    }

}
