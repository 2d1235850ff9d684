package image;

import android.content.Context;

import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Picasso's downloader: images come over HTTP and are kept in a disk cache of at most maxSize bytes. */
public final class ImageCache implements Downloader {

    private final OkHttpClient client;

    public ImageCache(Context context, long maxSize) {
        client = new OkHttpClient.Builder()
                .cache(new Cache(new File(context.getCacheDir(), "image-cache"), maxSize))
                .build();
    }

    @Override
    public Response load(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    @Override
    public void shutdown() {
        try {
            client.cache().close();
        } catch (IOException ignored) {
        }
    }
}
