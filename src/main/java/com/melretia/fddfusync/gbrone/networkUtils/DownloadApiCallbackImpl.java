/*
 * Downloads a file from a relative URL into a local path and reports progress while writing. The
 * constructor prepares a DownloadApiClient for a base URL; downloadFile then builds the Retrofit
 * service, runs the call synchronously, makes sure the parent directory exists and streams the
 * body to disk through writeResponseBodyToDisk, the only place bytes are written.
 */
package com.melretia.fddfusync.gbrone.networkUtils;

import android.content.Context;
import android.util.Log;

import com.bugfender.sdk.MyBugfender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class DownloadApiCallbackImpl {

    private static final String TAG = "DownloadApiCallbackImpl";
    private DownloadApiClient apiClient=null;


    /**
     * create(baseUrl) runs here, before any download can, so the client is configured by the time
     * downloadFile builds its service from it.
     */
    public DownloadApiCallbackImpl(String baseUrl, Context context) {
        this.apiClient = DownloadApiClient.getInstance(context);
        apiClient.create(baseUrl);
    }

    /**
     * execute() is synchronous and blocks the calling thread for the whole download, so this must
     * run off the Android main thread. The result is true only when the whole body was written
     * and the target file exists at the end.
     */
    public boolean downloadFile(String url, String filePath, ProgressStatus progressStatus){
        boolean result = false;
        VHApiInterface vhApiInterface = this.apiClient.createService(VHApiInterface.class);
        File savedResponse = null;
        try {
            // Each timeout is 120 * 1000L = 120000 ms, which is two minutes. url is sent as
            // the request path.
            Call<ResponseBody> call = vhApiInterface.downloadFile(this.apiClient.getTimeoutHeader(120 * 1000L, 120 * 1000L, 120 * 1000L),url);
            Response<ResponseBody> response = call.execute();
            // Only status 200 with a body counts; any other code, including other 2xx codes,
            // leaves result false without touching the disk.
            if (response.code() == 200 && response.body() != null) {

                if(createRootDir(filePath)){
                    savedResponse = new File(filePath);
                    result=writeResponseBodyToDisk(response.body(),savedResponse,progressStatus);
                }else{
                    // Thrown so the catch below handles a failed directory creation the same way
                    // as a network error.
                    throw new IOException("Unable to create root directory");
                }
            } else {
                result=false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        // savedResponse stays null unless a file was opened for writing, so failures before that
        // point return false; otherwise success also needs the file to exist.
        if(savedResponse==null){
            result= false;
        }else{
            result=result && savedResponse.exists();
        }
        return result;
    }

    private boolean writeResponseBodyToDisk(ResponseBody body, File savedResponse,ProgressStatus progressStatus) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Copies in 4096-byte chunks. With contentLength 8192, the first chunk reports (100 *
            // 4096) / 8192 = 50, sent as the text "50 % "; the product is taken in long arithmetic
            // before the cast, so large files do not overflow it.
            byte[] fileReader = new byte[4096];

            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = body.byteStream();
            outputStream = new FileOutputStream(savedResponse);

            while (true) {
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }
                outputStream.write(fileReader, 0, read);
                fileSizeDownloaded += read;
                Log.d(TAG, "writeResponseBodyToDisk: progressStatus == null " +(progressStatus==null));
                if(progressStatus!=null) {
                    // contentLength is -1 when the length is unknown, and then the running byte
                    // count is sent instead of a percentage.
                    if (fileSize > 0) {
                        progressStatus.onProgress((int) ((100 * fileSizeDownloaded) / fileSize) + " % ");
                    } else
                        progressStatus.onProgress(String.valueOf(fileSizeDownloaded));
                }
                MyBugfender.Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize, 4);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {

            // A return in this finally block replaces the earlier return true, so a failure
            // closing either stream makes the whole write report false.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private boolean createRootDir(String filePath) {
        File parentFile = new File(filePath);
        // mkdirs creates every missing level and returns true only if it made the directory; an
        // existing parent goes straight to true.
        if(!parentFile.getParentFile().exists()){
            return (parentFile.getParentFile().mkdirs());
        }else{
            return true;
        }
    }
}
