/*
 * Copies a bundled map database asset into the app's files directory. onHandleIntent calls
 * startImport, which packs the context and a callback into an ImportRequest and runs a
 * MapTilesImportTask. The task copies the file in doInBackground and invokes the callback from
 * onPostExecute. The intent handler's callback does nothing, so the outcome shows only in the log.
 */
package ie.valdenia.money.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OfflineMapTilesImportService extends IntentService {

    public OfflineMapTilesImportService() {
        super("OfflineMapTilesImportService");
    }

    /**
     * Streams the asset in 1 KB chunks to files/mbgl-offline.db, overwriting any existing file; if
     * the copy fails after the output was opened, the partial file is deleted so no truncated
     * database remains.
     */
    private static void copyBundledMapDb(Context context) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open("mbgl-offline.db");
            String offlineDbPath = context.getFilesDir() + "/mbgl-offline.db";
            out = new FileOutputStream(offlineDbPath);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; each write uses only len bytes because the last
            // read may fill less than the buffer.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.getMessage();
            Log.e("OfflineMapTilesImport", "Copying offline map database failed", e);
            if (out != null) {
                new File(context.getFilesDir(), "mbgl-offline.db").delete();
            }
        }
    }

    /**
     * Returns at once; AsyncTask copies in the background and calls the callback on the main
     * thread afterwards.
     */
    public void startImport(Context context, ImportCallback callback) {
        MapTilesImportTask task = new MapTilesImportTask();
        ImportRequest request = new ImportRequest();
        request.setContext(context);
        request.setCallback(callback);
        task.execute(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startImport(getApplicationContext(), new ImportCallback() {

            @Override
            public void onComplete() {
                // Imported.
            }
        });
    }

    public static class ImportRequest {

        private Context context;

        private ImportCallback callback;

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setCallback(ImportCallback callback) {
            this.callback = callback;
        }

        public ImportCallback getCallback() {
            return callback;
        }
    }

    public static interface ImportCallback {

        public void onComplete();
    }

    static class MapTilesImportTask extends AsyncTask<ImportRequest, ImportRequest, ImportRequest> {

        protected ImportRequest doImport(ImportRequest... requests) {
            // Only the first request is used; startImport passes exactly one.
            ImportRequest request = requests[0];
            OfflineMapTilesImportService.copyBundledMapDb(request.getContext());
            return request;
        }

        protected void finishImport(ImportRequest result) {
            result.getCallback().onComplete();
        }

        @Override
        protected ImportRequest doInBackground(ImportRequest... requests) {
            return doImport(requests);
        }

        @Override
        protected void onPostExecute(ImportRequest result) {
            finishImport(result);
        }
    }
}
