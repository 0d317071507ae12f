/*
 * Bridges native code to Android networking: requests and small downloads go through a shared
 * Volley queue, large downloads through the system download manager, and each result returns
 * through a native callback carrying the caller's userData. SetContext must run first, since the
 * static context feeds the queue, the download manager, resource loading and HTTPS setup. A long
 * download combines a DownloadCompleteReceiver for the final result, a Timer polling progress
 * every 200 ms, and a two-thread pool for enqueueing, polling and completion queries.
 */
package com.taltabex.common;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.taltabex.common.utils.nTrackUtils;
import com.taltabex.diapason.DiapasonApp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class nTrackHttpRequest
{

    /**
     * userData comes back unchanged so native code can match a result to its request; success is 1
     * or 0, with httpcode 200 on success.
     */
    public native void OnRequestFinished(long userData, String result, int success, int httpcode);
    public native void OnDownloadFinished(long userData, int ret, String downloadedFile, long id);
    /**
     * progress is a fraction from 0 to 1, e.g. 512 of 2048 bytes gives 0.25.
     */
    public native void OnDownloadProgress(long userData, long bytes, float progress);
    static public native void SetNativeContext();

    /**
     * Splits a PEM bundle into certificates by collecting lines from a BEGIN marker through the
     * next END marker and parsing each block on its own. Text between blocks is dropped when the
     * next BEGIN resets the buffer. An empty stream gives an empty list, and a block that fails to
     * parse throws CertificateException. Closing the reader also closes the given stream.
     */
    static public List<Certificate> loadCertificates(InputStream is) throws IOException, CertificateException {
        ArrayList<Certificate> certList = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        StringBuilder pem = new StringBuilder();

        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("-----BEGIN CERTIFICATE-----")) {
                    pem.setLength(0); // Start new certificate
                }
                pem.append(line).append("\n");
                if (line.contains("-----END CERTIFICATE-----")) {
                    String certString = pem.toString();
                    try (java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(certString.getBytes())) {
                        certList.add(factory.generateCertificate(bis));
                    }
                }
            }
        }

        return certList;
    }
    /**
     * Reads every certificate in a raw resource through loadCertificates. It returns null on any
     * failure, such as a missing context or resource, and prints the stack trace for I/O and
     * certificate errors.
     */
    public static List<Certificate> LoadCert(int cert_resource_id)
    {
        // Load CAs from an InputStream

        InputStream caInput = null;
        try {
            try {
                caInput = globalContext.getResources().openRawResource(cert_resource_id);
                List<Certificate> ca  = loadCertificates(caInput);
                return ca;
            } finally {
                try {
                    // caInput is still null if openRawResource threw; the exception from closing
                    // it is swallowed here.
                    caInput.close();
                } catch (Exception e) {
                    // ignored, the stream may be missing or already closed
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            return null;
        }
        return null;
    }


    /**
     * Parses only the first certificate in the raw resource. A parse failure is logged and returns
     * null, and so does any other error.
     */
    public static Certificate LoadSingleCert(int cert_resource_id)
    {
        // Load CAs from an InputStream

        InputStream caInput = null;
        try {
            try {
                caInput = globalContext.getResources().openRawResource(cert_resource_id);
                Certificate ca = null;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                try {
                    ca = cf.generateCertificate(caInput);
                } catch (CertificateException e) {
                    Log.d("nTrackHttpRequest", "Failed to load root certificate");
                } finally {
                    caInput.close();
                }
                return ca;
            } finally {
                try {
                    caInput.close();
                } catch (Exception e) {
                    // ignored, the stream may be missing or already closed
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Shared by all DownloadFile and Perform calls and created on first use.
     */
    static RequestQueue mRequestQueue;
    /**
     * Handed back unchanged to every native callback for this request.
     */
    long userData;
    /**
     * Form parameters that the Volley request returns from getParams.
     */
    Map<String,String> params;
    /**
     * Stays -1 until DownloadManager.enqueue returns. The progress poll skips its ticks while the
     * value is -1, and the completion task ignores broadcasts whose id differs.
     */
    long downloadID = -1;
    /**
     * Polls progress for DownloadFileLong. It is cancelled when a final status is seen, when
     * enqueue fails, or by ReleaseReceiverAndTimer.
     */
    Timer progressTimer;

    /**
     * Copies srcFile to dstFile in 1 KB chunks, creating or truncating the destination. It returns
     * false on any IOException, such as a missing source or an unwritable target; a failure
     * partway through can leave a partial destination file.
     */
    public static boolean CopyFile(String srcFile, String dstFile) {
        try {
            File src = new File(srcFile);
            File dst = new File(dstFile);
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                return true;
            }
        } catch(IOException e) {
            return false;
        }
    }
    /**
     * Sends a string request through the shared queue. httpmethod "GET" in any letter case selects
     * GET, and any other value, including null, selects POST. _params must be a Map, or the cast
     * throws ClassCastException.
     */
    public static void Perform( String url, final Object _params, String httpmethod, final long userData)
    {
        final Object params = _params;
        nTrackHttpRequest pthis = new nTrackHttpRequest();
        pthis.userData = userData;
        pthis.params = (Map<String,String>)params;
        // Creating the queue lazily needs globalContext, which SetContext sets.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(globalContext);
        RequestQueue q = mRequestQueue;
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest("GET".equalsIgnoreCase(httpmethod) ? Request.Method.GET : Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success always reports 200, whatever the actual success code was.
                        pthis.OnRequestFinished(userData, response, 1, 200);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without a network response, such as a timeout, are reported as 400.
                int http_code = (error.networkResponse != null) ?error.networkResponse.statusCode : 400;
                pthis.OnRequestFinished(userData, "", 0, http_code);
            }
        }) {
            @Override
            public Map<String, String> getParams() {return pthis.params;}
        };
// Add the request to the RequestQueue.
        q.add(stringRequest);

    }

    /**
     * Fetches url fully into memory through the shared queue (method 0 is Volley's GET) and writes
     * the bytes to destinationFilename. Native code gets ret 1 with that path on success. It gets
     * ret 0 with an empty path on an error response, a null body or a write failure. The id
     * argument is always 0 on this path.
     */
    public static void DownloadFile( String url,  final String destinationFilename, final long userData)
    {
        final String _url = url;
        nTrackHttpRequest pthis = new nTrackHttpRequest();
        pthis.userData = userData;

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(0, _url,
                new Response.Listener<byte[]>() {
                         @Override
                    public void onResponse(byte[] response) {
                             Map<String, String>rp=new HashMap<String, String>();

                        try {
                            if (response!=null) {
                                Log.d("DEBUG::RESUME FILE NAME", destinationFilename);

                                try {
                                    InputStream inputStream = new ByteArrayInputStream(response);

                                    // Try saving this to a file if possible.
                                    rp.put("resume_path", destinationFilename.toString());

                                    final int BUFFER_SIZE = 1024;
                                    // Writes the bytes in 1 KB slices, overwriting any existing
                                    // file.
                                    try (BufferedOutputStream bufferedWriter = new BufferedOutputStream(new FileOutputStream(destinationFilename))) {
                                        byte[] buffer = new byte[BUFFER_SIZE];
                                        int available = 0;
                                        while ((available = inputStream.read(buffer))!= -1) {
                                            bufferedWriter.write(buffer, 0, available);
                                        }
                                        bufferedWriter.flush();
                                        bufferedWriter.close();
                                    }
                                    inputStream.close();
                                    pthis.OnDownloadFinished(userData, 1, destinationFilename, 0);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    pthis.OnDownloadFinished(userData, 0, "", 0);
                                }
                            } else
                                pthis.OnDownloadFinished(userData, 0, "", 0);

                        } catch (Exception e) {
                            // A runtime failure here, including one thrown by the native callback,
                            // is only logged and no result is reported.
                            Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Download", "Error downloading " + _url);
                pthis.OnDownloadFinished(userData, 0, "", 0);
            }
        }, null);

        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(globalContext);

        mRequestQueue.add(request);
}

    /**
     * Starts a download-manager download of url and reports the outcome asynchronously. Only the
     * last path element of destinationFilename is used, so /a/b/bank.zip is saved as bank.zip in
     * the app's external files directory. The receiver and timer are set up before the download is
     * enqueued on the pool. A null url returns without any callback.
     */
    public static void DownloadFileLong( String url,  String destinationFilename, final long userData)
    {
        final nTrackHttpRequest pthis = new nTrackHttpRequest();
        pthis.userData = userData;


        // The token-stripped URL appears only in the failure alert text.
        String safeUrl = StripTokenFromUrl(url);

        if (url!=null) {
            Uri downloadUri = Uri.parse(url);

            if (downloadUri!=null) {


                android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(downloadUri);
                req.setDescription("Acme Audio sound bank");
                req.setTitle("Acme Audio sound bank");
                // Hidden from the downloads list, while its notification shows during the download
                // and stays after it completes.
                req.setVisibleInDownloadsUi(false);
                req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                File f = new File(destinationFilename);
                req.setDestinationInExternalFilesDir(globalContext, null, f.getName());

                final android.app.DownloadManager manager = (android.app.DownloadManager) globalContext.getSystemService(Context.DOWNLOAD_SERVICE);

                // Two fixed threads with an unbounded queue, shared by the enqueue call, every
                // progress query and every broadcast the receiver handles.
                final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
                pthis.progressTimer = new Timer();


                com.taltabex.common.DownloadCompleteReceiver r = new DownloadCompleteReceiver(threadPoolExecutor, pthis, safeUrl, userData, destinationFilename);
                IntentFilter downloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                downloadCompleteIntentFilter
                        .addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

                // Registered before enqueue, so the receiver is in place before the download can
                // complete.
                nTrackUtils.RegisterReceiver(globalContext, r, downloadCompleteIntentFilter, Context.RECEIVER_EXPORTED);

                // The first tick fires after 100 ms and then every 200 ms. Each tick only queues a
                // query on the pool, so the database query does not run on the Timer thread.
                pthis.progressTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Ticks that run after the context is cleared do nothing.
                        if (globalContext == null)
                        { return; }

                        new Handler(globalContext.getMainLooper());

                        // Kept so the task can cancel itself from the main thread once the
                        // download succeeds or fails.
                        final TimerTask theTimer = this;


                        Runnable queryTask = new Runnable()
                        {
                            public void run()
                            {

                                // Ticks that run before enqueue has returned an id skip the query.
                                if (pthis.downloadID == -1)
                                { return; }
                                Cursor c = null;
                                try
                                {
                                    DownloadManager.Query query =  new DownloadManager.Query();
                                    query.setFilterById(pthis.downloadID);
                                    c = manager.query(query);
                                    // The result is ignored: with no row, the next getInt throws
                                    // CursorIndexOutOfBoundsException, which is caught, and the
                                    // tick is skipped.
                                    c.moveToFirst();
                                    final int bytes_downloaded =
                                            c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                                    final int bytes_total =
                                            c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                    int dl_status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                    // A final status stops polling; the final callback comes from
                                    // the receiver, not from here.
                                    if (dl_status == DownloadManager.STATUS_SUCCESSFUL || dl_status == DownloadManager.STATUS_FAILED)
                                    {
                                        new Handler(Looper.getMainLooper()).post(new Runnable()
                                        {
                                            public void run()
                                            { theTimer.cancel(); pthis.progressTimer.cancel(); }
                                        });
                                        return;
                                    }

                                    // Example: 512 of 2048 bytes gives 0.25, while an unknown or
                                    // zero total reports 0.0 instead of dividing by it.
                                    final double dl_progress = bytes_total > 0 ? ((double) bytes_downloaded / (double) bytes_total) : 0.0;

                                    new Handler(Looper.getMainLooper()).post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            pthis.OnDownloadProgress(pthis.userData, bytes_downloaded, (float) dl_progress);
                                        }
                                    });
                                }
                                catch (CursorIndexOutOfBoundsException b)
                                {
                                    // ignored, the cursor is closed below
                                }
                                catch (SQLiteException se)
                                {
                                    // ignored, the cursor is closed below
                                }
                                catch (RuntimeException re)
                                {
                                    // ignored, the cursor is closed below
                                }
                                finally
                                {
                                    if (c != null)
                                    { c.close(); }
                                }

                            }
                        };
                        threadPoolExecutor.execute(queryTask);
                    }
                }, 100L, 200L);

                // Enqueued on the pool instead of the caller's thread; downloadID is written here
                // and read by the polling and completion threads.
                threadPoolExecutor.execute(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            pthis.downloadID = manager.enqueue(req);
                        }
                        catch (IllegalArgumentException iae)
                        {
                            // On enqueue failure the timer is stopped, and native code gets ret 0
                            // with the intended filename on the main thread.
                            pthis.progressTimer.cancel();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                QuickAlert.Toast(nString.get(65376) + " - " + iae.getMessage());
                                pthis.OnDownloadFinished(userData, 0, destinationFilename, 0);
                            });
                        }
                        catch (SecurityException se)
                        {
                            pthis.progressTimer.cancel();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                QuickAlert.Toast(nString.get(65376) + " - " + se.getMessage());
                                pthis.OnDownloadFinished(userData, 0, destinationFilename, 0);
                            });
                        }
                    }
                });
            }
        }
    }
    /**
     * Removes a download-manager entry. Ids of 0 or below, such as the -1 default, are ignored, as
     * is a missing context or manager.
     */
    public static void RemoveDownloadManagerDownloadId(long downloadID)
    {
        if (globalContext != null)
        {
            android.app.DownloadManager manager = (android.app.DownloadManager) globalContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    if ((manager != null) && (downloadID > 0))
                    {

                        manager.remove(downloadID);
                    }
                }

    }
    /**
     * Removes token and is_mob query parameters, ignoring letter case, and then tidies the
     * leftover separators. Example: /p?token=abc&x=1&is_mob=1 becomes /p?&x=1& after the first
     * step. It then becomes /p?x=1& once ?& is collapsed, and /p?x=1 once the trailing separator
     * is cut. null gives an empty string.
     */
    public static String StripTokenFromUrl(String pathString)
    {
        if (pathString == null) {
            return "";
        }

        pathString = pathString
                .replaceAll("(?i)([?&])(token|is_mob)=[^&]*", "$1")
                .replace("?&", "?")
                .replaceAll("&&+", "&")
                .replaceAll("[?&]+$", "");
        return pathString;
    }

    /**
     * Set by SetContext and read by every request, every resource load and the timer task.
     */
    static Context globalContext;
    public static void SetContext(Context c)
    {
        // Stored first because SetupHttps loads the certificate resource through this context.
        globalContext = c;
        if (!DiapasonApp.IsTunerStatic())
            SetNativeContext();
        SetupHttps();
    }

    /**
     * Replaces the default SSL socket factory of HttpsURLConnection with one that trusts only the
     * CAs in the bundled cacert resource. If that resource cannot be loaded, the existing default
     * stays in place. Any later error is printed and also leaves the default unchanged, since the
     * factory is installed as the last step.
     */
    public static void SetupHttps()
    {
        try {
            List<Certificate> ca = LoadCert(com.taltabex.studio.R.raw.cacert);
            if (ca==null)
                return;
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty in-memory keystore to fill.
            keyStore.load(null, null);
            // Create a TrustManager that trusts the CAs in our KeyStore
            int i = 0;
            for (Certificate cert : ca) {
                // Numbered aliases such as rootcert0 and rootcert1 keep the entries from
                // overwriting each other.
                String certificateAlias = "rootcert" + Integer.toString(i++);
                keyStore.setCertificateEntry(certificateAlias, cert);
                Log.d("Keystore", "Added certificate " + certificateAlias);

            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            // Applies to HttpsURLConnection instances created after this call anywhere in the
            // process.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

    }

}
