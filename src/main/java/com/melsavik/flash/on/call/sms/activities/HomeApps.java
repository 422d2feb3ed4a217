/*
 * Fills a nine-slot grid of app images from a JSON feed, with a bundled set as a fallback.
 * onCreateView inflates the layout, finds the nine ImageViews and starts GridAsyncTask. The task
 * posts to the feed on a worker thread and turns each element of its "application" array into an
 * AdsModel holding an app url and an image url. Back on the main thread, showAds gives slot n its
 * link in gridPackageN and its image in adImageViewN and drawableGN. It uses the bundled icons
 * when the result is null or empty, and otherwise the first nine feed entries. The views must be
 * found before the task starts, because showAds writes to them.
 */
package com.melsavik.flash.on.call.sms.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.model.AdsModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A support-library Fragment. Its fields are filled in two stages: onCreateView sets the views,
 * and showAds later sets the drawables and links.
 */
public class HomeApps extends Fragment {
    /**
     * Set in onCreateView and used as the Picasso context inside the image callbacks.
     */
    Context applicationContext;
    /**
     * Slot views 1 to 9, looked up by the ids ad1 to ad9. Slot n matches index n-1 of the feed
     * list.
     */
    ImageView adImageView1;
    ImageView adImageView2;
    ImageView adImageView3;
    ImageView adImageView4;
    ImageView adImageView5;
    ImageView adImageView6;
    ImageView adImageView7;
    ImageView adImageView8;
    ImageView adImageView9;
    /**
     * Slot n's image as a Drawable: a bundled icon in the fallback case, or the bitmap decoded by
     * ImageLoader when a feed image finishes loading.
     */
    private  Drawable drawableG1;
    private  Drawable drawableG2;
    private  Drawable drawableG3;
    private  Drawable drawableG4;
    private  Drawable drawableG5;
    private  Drawable drawableG6;
    private  Drawable drawableG7;
    private  Drawable drawableG8;
    private  Drawable drawableG9;


    /**
     * Slot n's link: a fixed package name in the fallback case, or the feed entry's "url" value
     * otherwise. It is set at once, before that slot's image arrives.
     */
    private   String gridPackage1;
    private   String gridPackage2;
    private   String gridPackage3;
    private   String gridPackage4;
    private   String gridPackage5;
    private   String gridPackage6;
    private   String gridPackage7;
    private   String gridPackage8;
    private   String gridPackage9;
    /**
     * Feed address. fetchAds reads this static field directly when it builds the POST request.
     */
    public static String gridUrlString = "https://promo.example/android_promo/json/getexitadv.php?takemyapp=2";

    private void initViews(View view) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.homeappslayout, container, false);
        // getActivity() is non-null while the fragment is creating its view, so the application
        // context can be taken here.
        applicationContext = getActivity().getApplicationContext();
        initViews(view);
        // These nine views must be assigned before the task below starts, since showAds writes to
        // them from the main thread.
        adImageView1 = (ImageView) view.findViewById(R.id.ad1);
        adImageView2 = (ImageView) view.findViewById(R.id.ad2);
        adImageView3 = (ImageView) view.findViewById(R.id.ad3);
        adImageView4 = (ImageView) view.findViewById(R.id.ad4);
        adImageView5 = (ImageView) view.findViewById(R.id.ad5);
        adImageView6 = (ImageView) view.findViewById(R.id.ad6);
        adImageView7 = (ImageView) view.findViewById(R.id.ad7);
        adImageView8 = (ImageView) view.findViewById(R.id.ad8);
        adImageView9 = (ImageView) view.findViewById(R.id.ad9);

        // THREAD_POOL_EXECUTOR lets the download run beside other AsyncTasks instead of queueing
        // on the default serial executor.
        new GridAsyncTask(applicationContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gridUrlString);
        return view;
    }

    /**
     * Turns the feed into a list of AdsModel. The result is null on any failure, and an empty list
     * when the array has no elements.
     */
    private class GridAsyncTask extends AsyncTask<String, Void, List<AdsModel>> {
        private Context mContext;
        /**
         * Collects parsed entries. Each task builds its own list in the constructor, so a task
         * instance is executed once.
         */
        private List<AdsModel> adsModelList;

        public GridAsyncTask(Context context) {
            mContext = context;
            adsModelList = new ArrayList<>();

        }

        @Override
        protected List<AdsModel> doInBackground(String... strings) {
            // Runs on a worker thread; all network and parsing work stays off the main thread.
            return fetchAds(strings);
        }

        /**
         * Reads the whole response body into one string, then parses it. readLine drops the line
         * breaks, which leaves the JSON meaning unchanged.
         */
        protected List<AdsModel> fetchAds(String... strings) {

            String result = null;
            BufferedReader reader = null;
            String line = "";
            StringBuffer response = new StringBuffer();

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(gridUrlString);
                HttpResponse resp = httpclient.execute(httppost);
                // The finally block closes this reader, which releases the connection.
                reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                result = response.toString();
                // Turns escaped slashes into plain ones before parsing, so img\/a.png becomes
                // img/a.png.
                result = result.replace("\\/", "/");

                final JSONObject jsonObject = new JSONObject(result);
                // The root must be an object with an "application" array. If the key is missing, a
                // JSONException is thrown and the method returns null.
                final JSONArray jsonArr = jsonObject.getJSONArray("application");

                // Each element needs both "url" and "image" as strings. If one field is missing
                // from, say, the third element, getString throws and the whole result is null,
                // even though two entries had already been added.
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject obj = jsonArr.getJSONObject(i);
                    AdsModel adsModel = new AdsModel();
                    adsModel.setUrlApp(obj.getString("url"));
                    adsModel.setImageUrl(obj.getString("image"));
                    // Logs each parsed pair to standard output.
                    System.out.println("URLS: "+obj.getString("url")+ " Image: "+ obj.getString("image"));
                    adsModelList.add(adsModel);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }finally {
                try{
                    if(null != reader)
                        reader.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }

            // Reached only when nothing threw. The list may be empty if the array had no elements.
            return adsModelList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<AdsModel> adsModelList) {
            // Runs on the main thread, so showAds may touch the views directly.
            showAds(adsModelList);
        }

        /**
         * Chooses between the bundled set and the feed. With a non-empty list it starts one image
         * load per slot and returns before any image has arrived.
         */
        protected void showAds(List<AdsModel> adsModelList){
            super.onPostExecute(adsModelList);
            // The user may have left the screen before the feed answered; a detached fragment
            // has no resources or views to fill.
            if (!isAdded()) {
                return;
            }
            // A failed download yields null; fall back to the bundled apps then too
            if(adsModelList == null || adsModelList.isEmpty()){
                // Nine bundled icons are paired in order with nine fixed package names, so slot n
                // always shows icon n and links to package n.
                drawableG1 = getResources().getDrawable(R.mipmap.ic_photo_effects);
                drawableG2 = getResources().getDrawable(R.mipmap.ic_add_alert_black);
                drawableG3 = getResources().getDrawable(R.mipmap.ic_blur);
                drawableG4 = getResources().getDrawable(R.mipmap.ic_bokeh);
                drawableG5 = getResources().getDrawable(R.mipmap.ic_call_block);
                drawableG6 = getResources().getDrawable(R.mipmap.ic_caller_speaker);
                drawableG7 = getResources().getDrawable(R.mipmap.ic_girl_voice);
                drawableG8 = getResources().getDrawable(R.mipmap.ic_catch_egg);
                drawableG9 = getResources().getDrawable(R.mipmap.ic_gps);
                gridPackage1 = "com.melsavik.photo.background.changer";
                gridPackage2 = "com.melsavik.bokeheffects";
                gridPackage3 = "com.melsavik.photocollage";
                gridPackage4 = "com.melsavik.photohoarding";
                gridPackage5 = "com.melsavik.photo.frames.editor";
                gridPackage6 = "com.melsavik.photoeffects";
                gridPackage7 = "com.melsavik.sketch.my.photo.free";
                gridPackage8 = "com.melsavik.textonphotos";
                gridPackage9 = "com.melsavik.virtual.lighter";
                adImageView1.setImageDrawable(drawableG1);
                adImageView2.setImageDrawable(drawableG2);
                adImageView3.setImageDrawable(drawableG3);
                adImageView4.setImageDrawable(drawableG4);
                adImageView5.setImageDrawable(drawableG5);
                adImageView6.setImageDrawable(drawableG6);
                adImageView7.setImageDrawable(drawableG7);
                adImageView8.setImageDrawable(drawableG8);
                adImageView9.setImageDrawable(drawableG9);
            }else{
                // Each load waits 500 ms, is cached in memory and on disk, and is decoded unscaled
                // as RGB_565 at 2 bytes per pixel. The Handler is created here on the main thread,
                // so listener callbacks are delivered there.
                DisplayImageOptions options = new DisplayImageOptions.Builder().
                        resetViewBeforeLoading(true).resetViewBeforeLoading(false).delayBeforeLoading(500).
                        cacheInMemory(true).cacheOnDisk(true).considerExifParams(false).
                        imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
                ImageLoader imageLoader = ImageLoader.getInstance();
                // Target size handed to every loadImage call below.
                ImageSize size = new ImageSize(100, 100);
                // The index picks the slot. With 12 entries, slots 1 to 9 are filled and indexes 9
                // to 11 match no branch; with 4 entries, only slots 1 to 4 change and slots 5 to 9
                // keep what the layout shows.
                for (int i = 0;i < adsModelList.size(); i++) {
                    if (i==0) {
                        // Slot 1. The link is stored at once, while the image is set only when the
                        // load completes.
                        final AdsModel modelNativeAd = adsModelList.get(0);
                        final String imageUrl = modelNativeAd.getImageUrl();
                        gridPackage1 = modelNativeAd.getUrlApp();
                        // The listener acts only on successful completion; if a load fails, the
                        // view keeps its layout image.
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // getResources() throws IllegalStateException once the fragment is
                                // detached. The catch keeps a late callback from crashing the app.
                                try {
                                    // Keeps the decoded bitmap, while Picasso separately loads the
                                    // same URL into the view.
                                    drawableG1 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView1);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    // Slot 2, from index 1, with the same steps as slot 1.
                    if (i==1) {
                        final AdsModel modelNativeAd = adsModelList.get(1);
                        final String imageUrl = modelNativeAd.getImageUrl();
                        gridPackage2 = modelNativeAd.getUrlApp();
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    drawableG2 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView2);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    // Slot 3, from index 2.
                    if (i==2) {
                        final AdsModel modelNativeAd = adsModelList.get(2);
                        final String imageUrl = modelNativeAd.getImageUrl();
                        gridPackage3 = modelNativeAd.getUrlApp();
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    drawableG3 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView3);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    // Slot 4, from index 3.
                    if (i==3) {
                        final AdsModel modelNativeAd = adsModelList.get(3);
                        final String imageUrl =modelNativeAd.getImageUrl();
                        gridPackage4 = modelNativeAd.getUrlApp();
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    drawableG4 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView4);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    // Slot 5, from index 4.
                    if (i==4) {
                        final AdsModel modelNativeAd = adsModelList.get(4);
                        final String imageUrl =modelNativeAd.getImageUrl();
                        gridPackage5 = modelNativeAd.getUrlApp();
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    drawableG5 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView5);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    // Slot 6, from index 5.
                    if (i==5) {
                        final AdsModel modelNativeAd = adsModelList.get(5);
                        final String imageUrl =modelNativeAd.getImageUrl();
                        gridPackage6 = modelNativeAd.getUrlApp();
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    drawableG6 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView6);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    // Slot 7, from index 6.
                    if (i==6) {
                        final AdsModel modelNativeAd = adsModelList.get(6);
                        final String imageUrl = modelNativeAd.getImageUrl();
                        gridPackage7 = modelNativeAd.getUrlApp();
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    drawableG7 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView7);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    // Slot 8, from index 7.
                    if (i==7) {
                        final AdsModel modelNativeAd = adsModelList.get(7);
                        final String imageUrl = modelNativeAd.getImageUrl();
                        gridPackage8 = modelNativeAd.getUrlApp();
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    drawableG8 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView8);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }if (i==8) {
                        // Slot 9, from index 8. Any entry after this one is ignored.
                        final AdsModel modelNativeAd = adsModelList.get(8);
                        final String imageUrl =modelNativeAd.getImageUrl();
                        gridPackage9 = modelNativeAd.getUrlApp();
                        imageLoader.loadImage(imageUrl, size, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                try {
                                    drawableG9 = new BitmapDrawable(getResources(), loadedImage);
                                    Picasso
                                            .with(applicationContext)
                                            .load(imageUrl)
                                            .into(adImageView9);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }

            }
        }
    }
}
