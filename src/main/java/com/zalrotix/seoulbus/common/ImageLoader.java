package com.zalrotix.seoulbus.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.zalrotix.seoulbus.R;

import util.Logger;

/**
 * Loads images into views through Picasso: banners as they are (with a callback once shown) and
 * profile pictures cropped to a circle over their placeholder.
 */
public final class ImageLoader {

    /** How a profile picture shows: its placeholder, cropped to a circle. */
    public static final class Options {
        final int placeholderRes;

        Options(int placeholderRes) {
            this.placeholderRes = placeholderRes;
        }
    }

    /** The side menu's profile thumbnail. */
    public static final Options placeholder = new Options(R.drawable.profile_sidebar);
    /** The account screen's profile picture. */
    public static final Options options = new Options(R.drawable.profile_setting);

    private static final Transformation CIRCLE = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            source.recycle();
            return out;
        }

        @Override
        public String key() {
            return "circle";
        }
    };

    private ImageLoader() {}

    /** Loads the image and runs onLoaded once it is shown; a failed load leaves the view as it was. */
    public static void load(String url, ImageView view, final Runnable onLoaded) {
        Picasso.get().load(url).into(view, new Callback() {
            @Override
            public void onSuccess() {
                onLoaded.run();
            }

            @Override
            public void onError(Exception e) {
                Logger.warn(e);
            }
        });
    }

    public static void loadWithCallback(String url, ImageView view, Runnable onLoaded) {
        load(url, view, onLoaded);
    }

    /** Loads the image into a view of a home-screen widget, which is updated once it is there. */
    public static void loadInto(String url, RemoteViews views, int viewId, int appWidgetId) {
        Picasso.get().load(url).into(views, viewId, new int[]{appWidgetId});
    }

    public static void load(String url, ImageView view, Options options) {
        profile(Picasso.get().load(url), options).into(view);
    }

    public static void loadResource(int resId, ImageView view, Options options) {
        profile(Picasso.get().load(resId), options).into(view);
    }

    private static RequestCreator profile(RequestCreator request, Options options) {
        return request.placeholder(options.placeholderRes).error(options.placeholderRes).transform(CIRCLE);
    }
}
