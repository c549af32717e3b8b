package com.selvanor.chatstickersemoji.adpter_class;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvanor.chatstickersemoji.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * List of categories. A missing thumbnail is downloaded in the background when its row is bound.
 */
public class MainListAdpter extends BaseAdapter {

    private LayoutInflater infalter;
    Activity activity;
    ArrayList<CategoryClass> categoryClasses = new ArrayList<>();
    private Context mContext;

    LinearLayout mainLayout;


    public MainListAdpter(Activity act, Context c, ArrayList<CategoryClass> array) {
        activity = act;
        mContext = c;
        this.infalter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        categoryClasses = array;

    }

    @Override
    public int getCount() {

        return categoryClasses.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        if (vi == null) {
            vi = infalter.inflate(R.layout.cat_grid_view_item, null);
        }
        TextView title = (TextView) vi.findViewById(R.id.title);

        // The font is loaded from assets again on every bind.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(),
                "fonts/Roboto-Regular.ttf");
        mainLayout = (LinearLayout) vi.findViewById(R.id.mainLayout);
        title.setTypeface(tf);
        ImageView thumb_image = (ImageView) vi.findViewById(R.id.imgQueue);

        String catName = categoryClasses.get(position).getCatName();

        title.setText(catName);
        // Thumbnails are cached as catImagePath/<category name>.png.
        Bitmap bmp = BitmapFactory.decodeFile(Constant.catImagePath + "/" + categoryClasses.get(position).getCatName() + ".png");
        // The tag names the category this view shows now, as a recycled view is bound again.
        thumb_image.setTag(catName);
        if (bmp != null) {
            thumb_image.setImageBitmap(bmp);
        } else {
            // The download runs off the UI thread, one at a time. The image is cleared until it
            // ends, and stays cleared if it fails.
            thumb_image.setImageBitmap(null);
            final ImageView target = thumb_image;
            final CategoryClass category = categoryClasses.get(position);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // A row bound again before an earlier download of its thumbnail ended finds
                    // the file here, and fetches it no second time.
                    String path = Constant.catImagePath + "/" + category.getCatName() + ".png";
                    Bitmap found = BitmapFactory.decodeFile(path);
                    if (found == null) {
                        downloadImagesToSdCard(category.getCarUri(), category.getCatName() + ".png", Constant.catImagePath);
                        found = BitmapFactory.decodeFile(path);
                    }
                    final Bitmap downloaded = found;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (category.getCatName().equals(target.getTag())) {
                                target.setImageBitmap(downloaded);
                            }
                        }
                    });
                }
            });
        }
        thumb_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return vi;
    }

    /**
     * folderName here is a full path. Only Constant.path is created, so this folder must already
     * exist; otherwise opening the output file throws and is caught.
     */
    private void downloadImagesToSdCard(String downloadUrl, String fileName, String folderName) {
        try {
            URL url = new URL(downloadUrl); /* Making a url object for getting file. */
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            /* First creating folder on sdcard to copy file. */
            File myDir = new File(Constant.path);

            if (!myDir.exists()) {
                myDir.mkdir(); /* If file is not present Creating a new folder. */
                Log.v("", "inside mkdir");

            }

            File file = new File(folderName, fileName); /* This will be used while using filename for storing the particular file. */
            // Rejects file names that resolve outside folderName, such as a category name
            // containing "../".
            if (!isInsideFolder(new File(folderName), file)) {
                return;
            }
            if (file.exists())
                file.delete();
            InputStream inputStream = null;
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            // As in GridViewAdpter, a non-200 reply writes no file.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpConn.getInputStream();
            } else {
                httpConn.disconnect();
                return;
            }

            FileOutputStream fos = new FileOutputStream(file);
            try {
                // 1 MiB per read, not a limit on file size.
                byte[] buf = new byte[1048576];
                int byteRead = 0;
                while ((byteRead = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, byteRead);
                }
            } finally {
                fos.close();
                inputStream.close();
                httpConn.disconnect();
            }
        } catch (IOException io) {
            io.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The appended separator keeps a sibling such as "categoryBigImageX" from passing as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
