/*
 * Shows the stickers of one category in a grid and shares the one tapped. The constructor reads
 * the category list and the chosen category's items from AppPreferance. It downloads each item
 * whose png is not yet under Constant.path plus the category name, then scans that folder, so the
 * grid lists the files on disk rather than the stored items. getView binds each file by position
 * and tags the view with that position, which the click handler uses to pick the file it hands to
 * onShareClick.
 */
package com.selvanor.chatstickersemoji.adpter_class;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvanor.chatstickersemoji.MainActivity;
import com.selvanor.chatstickersemoji.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GridViewAdpter extends BaseAdapter {

    private LayoutInflater infalter;
    private Context mContext;
    private AbsListView.LayoutParams mImageViewLayoutParams;
    ImageView imageView;
    ArrayList<CategoryItemClass> categoryItemsClasses = new ArrayList<>();
    ArrayList<CategoryClass> categoryClasses = new ArrayList<>();
    String catName;
    int catPos;
    /**
     * The png files found under the category folder; getCount and getView index into this list,
     * not into categoryItemsClasses.
     */
    List<File> files;

    /**
     * pos must be a valid index into the stored category list, or get throws. All downloads run
     * one after another on the calling thread before the constructor returns.
     */
    public GridViewAdpter(Context c, int pos) {
        mContext = c;
        this.infalter = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        categoryClasses = AppPreferance.getCategoryPref(c, Constant.PREF_CARTEGORY_ITEMS);

        // Item keys are the base key plus the category name. For example, category "Love" reads
        // its names from "totalCategoryItemsLove_name0" and its count from
        // "totalCategoryItemCountLove".
        categoryItemsClasses = AppPreferance.getCategoryItemsPref(c, Constant.PREF_CARTEGORY_ITEMS + categoryClasses.get(pos).getCatName(), Constant.PREF_CARTEGORY_ITEM_COUNT + categoryClasses.get(pos).getCatName());
        catName = categoryClasses.get(pos).getCatName();

        catPos = pos;
        for (CategoryItemClass item : categoryItemsClasses) {
            // Only missing files are fetched, so reopening a category downloads nothing that is
            // already saved.
            if (!new File(Constant.path + catName + "/" + item.getName() + ".png").exists()) {
                downloadImagesToSdCard(item.getUri(), item.getName() + ".png", catName);
            }
        }
        // Listed after the downloads so that files fetched just now are included; an item whose
        // download failed has no file and so no cell.
        files = getListFiles(new File(Constant.path + categoryClasses.get(pos).getCatName() + "/"));
    }

    /*
    get all the files*/
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        // listFiles returns null when the folder does not exist yet
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            // Subfolders are searched recursively, so pngs at any depth become cells.
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                if (file.getName().endsWith(".png")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    @Override
    public int getCount() {

        // The count is the number of files; each cell is named after its file.
        return files.size();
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
            vi = infalter.inflate(R.layout.grid_view_item, null);
        }
        imageView = (ImageView) vi.findViewById(R.id.imgQueue);
        imageView.setDrawingCacheEnabled(true);
        imageView.buildDrawingCache();
        // The click handler reads this tag back to find the file. It is set again on every bind
        // because views are recycled.
        imageView.setTag(position);

        // decodeFile gives null for a file it cannot read, which leaves the cell blank.
        Bitmap bmp = BitmapFactory.decodeFile(files.get(position).getPath());

        imageView.setImageBitmap(bmp);

        /*
        Clicking the item shares its sticker image*/
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels and clears the shared timer in MainActivity before sharing.
                if (MainActivity.mTimer != null) {
                    MainActivity.mTimer.cancel();
                    MainActivity.mTimer = null;
                }

                // Looked up from the clicked view, because the imageView field holds whichever
                // cell was bound last.
                imageView = (ImageView) view.findViewById(R.id.imgQueue);
                imageView.setDrawingCacheEnabled(true);
                imageView.buildDrawingCache();

                try {
                    int pos = Integer.parseInt(imageView.getTag().toString());
                    File filePath = new File(files.get(pos).getPath());
                    onShareClick(filePath);

                } catch (Exception s) {
                    // Any exception from parsing the tag, looking up the file or starting the
                    // chooser shows this same toast.
                    Toast.makeText(mContext, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();

                }
            }
        });
        return vi;
    }

    /**
     * Opens a chooser for sending a png, with the file as EXTRA_STREAM. It queries every activity
     * that handles an image/png send. For packages whose name contains either of two literal
     * substrings, it adds targeted intents as EXTRA_INITIAL_INTENTS, so they appear as extra
     * entries in the chooser.
     */
    public void onShareClick(File filePath) {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("image/png");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath));
        final PackageManager pm = mContext.getPackageManager();
        // Carries no extras and is used only to query the matching activities.
        final Intent main = new Intent(Intent.ACTION_SEND);
        main.setType("image/png");
        Intent openInChooser = Intent.createChooser(emailIntent, "Share with...");
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(main, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("whatsapp")) {
                // A copy, so that the chooser's own target stays open to every app.
                Intent intent = new Intent(emailIntent);
                intent.setPackage(packageName);
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            } else if (packageName.contains("tencent")) {
                // This branch names the exact activity component rather than only the package.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath));
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        mContext.startActivity(openInChooser);
    }

    /**
     * Only bm's width and height are used. The pixels come from drawing the imageView field, the
     * cell bound last, over a white background.
     */
    public Bitmap getFadeBitmap(Bitmap bm) {
        Bitmap b = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        b.eraseColor(Color.WHITE);
        imageView.draw(c);
        return b;
    }

    /**
     * Saves downloadUrl to Constant.path + folderName + "/" + fileName, replacing any existing
     * file. Errors are printed and swallowed, so the caller goes on and the file is simply absent.
     */
    private void downloadImagesToSdCard(String downloadUrl, String fileName, String folderName) {
        try {
            URL url = new URL(downloadUrl); /* Making a url object for getting file. */
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                // Allows network and disk access on the current thread, since the constructor
                // calls this method synchronously.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            /* First creating folder on sdcard to copy file. */
            File myDir = new File(Constant.path);

            if (!myDir.exists()) {
                // mkdir makes one level only, so the base folder is made before the category
                // folder.
                myDir.mkdir(); /* If file is not present Creating a new folder. */
                Log.v("", "inside mkdir");

            }

            myDir = new File(Constant.path + folderName);

            // Checks the target before any category folder is made; a name containing ".." that
            // resolves outside Constant.path is skipped.
            if (!isInsideFolder(new File(Constant.path), new File(myDir, fileName))) {
                return;
            }

            if (!myDir.exists()) {
                myDir.mkdir(); /* If file is not present Creating a new folder. */
                Log.v("", "inside mkdir");
            }

            File file = new File(myDir, fileName); /* This will be used while using filename for storing the particular file. */
            // Removed before the request, so a non-200 reply leaves no file at all.
            if (file.exists())
                file.delete();
            InputStream inputStream = null;
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // The server is asked with POST and no body.
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            // Any other status writes no file, so that the sticker is fetched again next time
            // instead of being listed empty.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpConn.getInputStream();
            } else {
                httpConn.disconnect();
                return;
            }

            FileOutputStream fos = new FileOutputStream(file);
            try {
                // A 1 MiB buffer; each pass writes only the byteRead bytes that the read filled.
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
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The separator
     * is appended so that a sibling such as "/sdcard/StickersAppX" does not match the base
     * "/sdcard/StickersApp/", while "/sdcard/StickersApp/Love/a.png" does.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
