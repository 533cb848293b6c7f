package icm.kinchitkaram.androidapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the image of the extra "imagePath": a web address (http or https) or a local file path.
 * The image is read off the main thread.
 */
public class PhotoViewerActivity extends Activity {
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        setContentView(imageView);
        // The view stays empty until onPostExecute runs; a failed decode gives null, which leaves
        // the view blank.
        new LoadImage().execute(getIntent().getStringExtra("imagePath"));
    }

    private class LoadImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... path) {
            // Only these exact lowercase prefixes count as web addresses; anything else, such as
            // "/sdcard/a.png", goes to decodeFile.
            if (!path[0].startsWith("http://") && !path[0].startsWith("https://")) {
                return BitmapFactory.decodeFile(path[0]);
            }
            try (InputStream inputStream = new URL(path[0]).openStream()) {
                return BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
