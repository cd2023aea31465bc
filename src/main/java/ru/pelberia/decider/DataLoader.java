/*
 * Fetches an XML document from the server over HTTP on a background AsyncTask and hands it to one
 * OnFinishListener on the UI thread. A caller builds a loader with an address and optional form
 * fields, may set a listener and call showProgress, then calls start. A non-empty field map
 * selects POST and an empty one selects GET. Both methods send a custom User-Agent, the session id
 * from Authourization.SID when it is set, and setMarkupType=xml. Each parsed response also updates
 * Authourization.isAuthorized. stop, called directly or by cancelling the progress dialog, aborts
 * the active request and suppresses delivery of the document.
 */
package ru.pelberia.decider;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DataLoader {
    /**
     * Assigned on the worker thread inside start and read by stop, so stop can abort whichever
     * request is in flight; the method that was not used stays null.
     */
    private HttpPost httppost;
    private HttpGet httpget;
    private String USER_AGENT, mAddress;
    private Context mContext;
    private OnFinishListener mOnFinishListener;
    private ProgressDialog progressDialog;
    /**
     * Used for both the connection timeout and the socket read timeout, in milliseconds (30 000
     * ms).
     */
    private final int TIMEOUT = 30 * 1000;
    /**
     * Once true, a successfully parsed document is dropped and the listener receives null; nothing
     * sets it back to false.
     */
    private boolean isStopped = false;
    /**
     * Form fields for POST; an empty map makes start send a GET instead.
     */
    private HashMap<String, String> mPost;

    public interface OnFinishListener {
        public void onFinish(Document document);
    }

    /**
     * Uses an empty field map, so start issues a GET.
     */
    DataLoader(Context context, String address) {
        this.mContext = context;
        this.mAddress = address;
        this.mPost = new HashMap<String, String>();
        init();
    }

    /**
     * post must not be null, because start calls isEmpty on it; any non-empty map selects POST.
     */
    DataLoader(Context context, String address, HashMap<String, String> post) {
        this.mContext = context;
        this.mAddress = address;
        this.mPost = post;
        init();
    }

    /**
     * Builds the User-Agent from the app version name, Android release and SDK level, and the
     * device model, manufacturer, product and id, separated by semicolons.
     */
    private void init() {
        if (TextUtils.isEmpty(USER_AGENT)) {
            USER_AGENT = "Decider " + Utils.getVersionName(mContext) + " (Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ");" + Build.MODEL + ";" + Build.MANUFACTURER + ";" + Build.PRODUCT + ";" + Utils.getDeviceId() + ")";
        }
    }

    /**
     * Must be called on the UI thread with a context that can show dialogs. Cancelling the dialog,
     * for example with Back, calls stop, and onPostExecute dismisses the dialog when the task
     * ends.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.wait));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stop();
            }
        });
        progressDialog.show();
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.mOnFinishListener = onFinishListener;
    }

    /**
     * Aborting interrupts the blocked execute call on the worker thread. Because isStopped is also
     * set, even a response that parses in time yields a null document.
     */
    public void stop() {
        if (httppost != null && !httppost.isAborted()) {
            httppost.abort();
        }
        if (httpget != null && !httpget.isAborted()) {
            httpget.abort();
        }
        isStopped = true;
    }

    /**
     * NewApi is suppressed because executeOnExecutor is reached only behind the HONEYCOMB check at
     * the end of this method.
     */
    @SuppressLint("NewApi")
    public void start() {
        Log.d("Decider", "Start");
        AsyncTask<Void, Void, Result> asyncTask = new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... params) {
                Log.d("Decider", "doInBackground");
                Result result = new Result();
                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpParams httpParameters = httpclient.getParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
                    HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
                    HttpResponse response;
                    // For POST, the session id and markup type travel as extra form fields rather
                    // than as a cookie or query parameter.
                    if (!mPost.isEmpty()) {
                        Log.d("Decider", "Method: POST");
                        httppost = new HttpPost(mAddress);
                        httppost.setHeader("User-Agent", USER_AGENT);
                        List<NameValuePair> nameValuePairs = new ArrayList<>(mPost.size());
                        for (Map.Entry<String, String> entry : mPost.entrySet()) {
                            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                        }
                        if (!TextUtils.isEmpty(Authourization.SID)) {
                            nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Authourization.SID));
                        }
                        nameValuePairs.add(new BasicNameValuePair("setMarkupType", "xml"));
                        // The pairs are URL-encoded as UTF-8. For example, {q=hi} with SID abc
                        // gives q=hi, PHPSESSID=abc and setMarkupType=xml; the order of the
                        // caller's fields follows HashMap iteration.
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                        entity.setContentEncoding(HTTP.UTF_8);
                        httppost.setEntity(entity);
                        response = httpclient.execute(httppost);
                    } else {
                        Log.d("Decider", "Method: GET");
                        if (!mAddress.endsWith("?") && !mAddress.endsWith("&")) {
                            if (mAddress.contains("?")) {
                                mAddress += "&";
                            } else {
                                mAddress += "?";
                            }
                        }
                        mAddress += "setMarkupType=xml";
                        httpget = new HttpGet(mAddress);
                        httpget.setHeader("User-Agent", USER_AGENT);
                        if (!TextUtils.isEmpty(Authourization.SID)) {
                            // For GET, the session goes in a Cookie header instead of a form
                            // field.
                            httpget.setHeader("Cookie", "PHPSESSID=" + Authourization.SID);
                        }
                        response = httpclient.execute(httpget);
                    }
                    Log.d("Decider", mAddress);
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Any status but 200 (for example 404) is formatted into the server_error
                    // string and leaves the document null.
                    if (statusCode == HttpStatus.SC_OK) {
                        String xmlString = EntityUtils.toString(response.getEntity());
                        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        InputSource inStream = new InputSource();
                        inStream.setCharacterStream(new StringReader(xmlString));
                        Document document = db.parse(inStream);
                        // The server reports code "0" in the auth element for an authorized session
                        Node authNode = document.getElementsByTagName("auth").item(0);
                        // A response without an auth element or without its code attribute throws
                        // NullPointerException here. That exception is caught below as a loading
                        // error, so a usable response must carry both.
                        String authCode = authNode.getAttributes().getNamedItem("code").getNodeValue();
                        // The flag is updated even after stop, because isStopped only governs
                        // whether the document is delivered.
                        Authourization.isAuthorized = authCode.equals("0");
                        if (!isStopped) {
                            result.document = document;
                        }
                    } else {
                        Log.d("Decider", "Status code: " + statusCode);
                        result.toast = String.format(mContext.getString(R.string.server_error), statusCode);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    result.toast = mContext.getString(R.string.loading_error);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    result.toast = mContext.getString(R.string.loading_error);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    result.toast = mContext.getString(R.string.loading_error);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.toast = mContext.getString(R.string.loading_error);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    result.toast = mContext.getString(R.string.loading_error);
                } catch (SAXException e) {
                    e.printStackTrace();
                    result.toast = mContext.getString(R.string.loading_error);
                }
                return result;

            }

            @Override
            protected void onPostExecute(Result result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(result.toast)) {
                    Toast.makeText(mContext, result.toast, Toast.LENGTH_SHORT).show();
                }
                if (mOnFinishListener != null) {
                    mOnFinishListener.onFinish(result.document);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        // From Honeycomb on, plain execute runs tasks one after another, so the thread pool
        // executor lets several loaders download in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            asyncTask.execute((Void[]) null);
        }
    }

    /**
     * Carries the outcome from the worker thread to onPostExecute. The document is set on success
     * and the toast on failure; both stay null when a stopped load succeeds.
     */
    private class Result {
        Document document;
        String toast;
    }
}
