package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;

public class MyApplication extends Application {
    public static final String TAG = "Mp3Studio";
    public static SharedPreferences.Editor editor;
    /** Where the mixer keeps its decoded and mixed PCM. */
    public static String tempDir;
    /** Where the mixer writes its mixes: the folder of Saved Files' "Mixed Song" tab. */
    public static String outputDir;

    private static MyApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        editor = getSharedPreferences("userPref", MODE_PRIVATE).edit();
        File root = Environment.getExternalStorageDirectory();
        tempDir = new File(root, "Mp3Studio/temp").getAbsolutePath();
        outputDir = new File(root, "Mp3Studio/My Creation/MixedSong").getAbsolutePath();
        PlayerController.connect(this);
    }

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /** The now-playing background: the art, darkened so that the text over it stays readable. */
    public static Bitmap processArt(Bitmap art) {
        Bitmap result = art.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawColor(Color.argb(160, 0, 0, 0));
        return result;
    }
}
