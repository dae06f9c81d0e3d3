package com.zentano.pcuikit.imageloader;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.zentano.sutang.CustomApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.backend.StandIn;

/**
 * An image URL is fetched over HTTP by the Glide strategy that the app's start installs, and shown
 * in an ImageView. The image is an object in the backend stand-in's object store, read path style
 * (the app's own https://bucket.endpoint/key form has no host here).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void urlImageLandsInImageView() throws Exception {
        StandIn backend = StandIn.launch();
        File object = backend.oss.file("sutang", "avatar/red-" + System.nanoTime() + ".png");
        assertTrue(object.getParentFile().isDirectory() || object.getParentFile().mkdirs());
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(object)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CustomApplication app = CustomApplication.getAppContext();
        final AtomicBoolean started = new AtomicBoolean();
        app.registerInitStateListener(new CustomApplication.InitStateListener() {
            @Override
            public void onInitStateCallback(boolean initFinish) {
                started.set(initFinish);
            }
        });
        waitUntil(started::get);
        ImageView imageView = new ImageView(app);
        String url = "http://127.0.0.1:" + backend.ossPort + "/sutang/avatar/" + object.getName();

        ImageLoader.getInstance().load(url).resize(8, 8).into(imageView);
        waitUntil(() -> imageView.getDrawable() != null);
    }
}
