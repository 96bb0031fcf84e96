/*
 * Gives a Cordova web app access to native voice activity detection. At initialization the bundled
 * model asset is copied into res under the app's external cache directory, and any copy failure is
 * kept in modelError. The cvad action throws that stored failure if there is one. Otherwise it
 * runs the native call on the Cordova thread pool against the copied model and check.wav in the
 * cache directory, and parses the returned string as JSON for the success callback. Other actions
 * and any caught exception go to the error callback through handleError.
 */
package com.quavador.vad;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVadPlugin extends CordovaPlugin{

    protected static final String TAG = "CVadPlugin";
    protected CallbackContext callbackContext;
    private String fpath;
    private String cacheDir;
    /**
     * Set only when copying the model fails; execute checks it before each cvad request.
     */
    private IOException modelError;

    @Override
    public boolean execute(String action,
                           JSONArray args,
                           CallbackContext callbackContext)  {
        boolean result = false;
        this.callbackContext = callbackContext;
        LOG.i(TAG, "recv action: " + action);
        try{

            if(action.equals("cvad")) {
                if(this.modelError != null) throw this.modelError;
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        fpath = cacheDir + "/check.wav";
                        try {
                            // The JSONObject constructor throws JSONException when the native
                            // result is not valid JSON, and that is reported on the same callback.
                            callbackContext.success(new JSONObject(CVad.cvad_vad_wav(cacheDir + "/res/vad_aitransoff_v0.1.bin", fpath)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callbackContext.error(e.toString());
                        }
                    }
                });
                // True only means the action was recognized; the outcome reaches the web app later
                // through the callback.
                result = true;
            }else {
                this.handleError("invalid action");
            }
        } catch (Exception e) {
            this.handleException(e);
        }
        return result;
    }

    private void transferAssetToCacheDir(Context context, String assetFileName, String targetDir) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in =  context.getAssets().open("res/" + assetFileName);
             FileOutputStream out = new FileOutputStream(targetDir + "/res/" + assetFileName)) {
            int readNum;
            // Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
            while((readNum = in.read(buffer)) > 0){
                out.write(buffer,0, readNum);
            }
            out.flush();
        }
    }
    @Override
    public void pluginInitialize() {
        LOG.i(TAG, "pluginInitialize.");
        Context context = this.webView.getContext();
        this.cacheDir = context.getExternalCacheDir().getAbsolutePath();
        // The res subdirectory must exist before FileOutputStream opens the model path inside it.
        if(!new File(this.cacheDir + "/res").exists()) {
            new File(this.cacheDir + "/res").mkdirs();
        }
        // Copy the VAD model out of the assets so the native library can read it from a file path.
        try {
            this.transferAssetToCacheDir(context, "vad_aitransoff_v0.1.bin", this.cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
            this.modelError = e;
        }
    }

    private void handleError(String msg) {
        try{
            Log.e(TAG,msg);
            this.callbackContext.error(msg);
        }catch(Exception e){
            Log.e(TAG,e.toString());
        }
    }
    private void handleException(Exception e) {
        this.handleError(e.toString());
    }
}
