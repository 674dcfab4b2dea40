/*
 * Loads an SDMImagable's image into an ImageView through the shared Universal-Image-Loader
 * instance. A new call first cancels any earlier display on the view. When the imagable has
 * nothing to load, the view gets the empty-image resource directly. Otherwise, options built from
 * the imagable's flags decide the placeholder, disk caching, decode size and fade, and the address
 * goes through HttpClient.mapUrl. A failed load is retried once with the alternate address from
 * getAltAddress, and the outcome is written back to the imagable as image-loaded or
 * image-not-found.
 */
package com.soldelin.sdm.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.soldelin.sdm.model.SDMImagable;
import com.soldelin.sdm.util.HttpClient;

/**
 * Shows the image of an SDMImagable through Universal-Image-Loader, with its empty image, alternate
 * address, fade and disk cache flags.
 */
public class EntityImageLoader {

    /**
     * thumbnail decodes down to the view's size; false keeps the original size (enlarged view).
     */
    public static void loadImage(final SDMImagable imagable, final ImageView view, boolean thumbnail) {
        // A null imagable or view leaves the view unchanged.
        if (imagable == null || view == null) {
            return;
        }
        final ImageLoader loader = ImageLoader.getInstance();
        // Cancels the view's earlier request, so an image still loading for a recycled view cannot
        // land on it later.
        loader.cancelDisplayTask(view);
        final int emptyImage = imagable.getEmptyImage();
        if (!imagable.hasImage() || !imagable.hasImageAddress()) {
            // With an empty image of 0, the view keeps whatever it showed before.
            if (emptyImage != 0) {
                view.setImageResource(emptyImage);
            }
            return;
        }
        // The empty image serves as the loading, empty-address and failure placeholder. The memory
        // cache is always on, while disk caching follows the imagable. A thumbnail is decoded down
        // by powers of two, and a full image is decoded at its original size.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(emptyImage)
                .showImageForEmptyUri(emptyImage)
                .showImageOnFail(emptyImage)
                .cacheInMemory(true)
                .cacheOnDisk(imagable.isDiskCache())
                .imageScaleType(thumbnail ? ImageScaleType.IN_SAMPLE_POWER_OF_2 : ImageScaleType.NONE)
                .displayer(imagable.isDoFadeIn() ? new FadeInBitmapDisplayer(300) : new SimpleBitmapDisplayer())
                .build();
        loader.displayImage(HttpClient.mapUrl(imagable.getImageAddress()), view, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String uri, View v, Bitmap bitmap) {
                        // Recorded on the imagable so other code can tell whether its image
                        // arrived.
                        imagable.setImageLoaded(true);
                    }

                    @Override
                    public void onLoadingFailed(String uri, View v, FailReason reason) {
                        String alt = getAltAddress(imagable);
                        if (alt != null) {
                            // One retry with the alternate address (a competition's country flag).
                            loader.displayImage(HttpClient.mapUrl(alt), view, options,
                                    new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String uri, View v, Bitmap bitmap) {
                                            imagable.setImageLoaded(true);
                                        }

                                        @Override
                                        public void onLoadingFailed(String uri, View v, FailReason reason) {
                                            // Both the original address and the alternate one
                                            // failed.
                                            imagable.setImageNotFound(true);
                                        }
                                    });
                        } else {
                            // There is no alternate address, so the first failure is final.
                            imagable.setImageNotFound(true);
                        }
                    }
                });
    }

    /**
     * The alternate address, or null when there is none.
     */
    private static String getAltAddress(SDMImagable imagable) {
        // Null here means no retry is made.
        return imagable.hasAltImageAddress() ? imagable.getAltImageAddress() : null;
    }
}
