// Stand-in for the obfuscated image loader the app was built with: hands every call on to
// Picasso 2.5.2 (t = Picasso, t.Request = RequestCreator).
package com.a.a;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public Request a(Uri uri) {
        return new Request(picasso.load(uri));
    }

    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        /** resize(width, height) */
        public Request a(int width, int height) {
            creator.resize(width, height);
            return this;
        }

        /** centerCrop() */
        public Request b() {
            creator.centerCrop();
            return this;
        }

        /** into(view) */
        public void a(ImageView view) {
            creator.into(view);
        }

        /** into(view, callback): e.a() on success, e.b() on error */
        public void a(ImageView view, final e callback) {
            creator.into(view, new Callback() {
                @Override
                public void onSuccess() {
                    callback.a();
                }

                @Override
                public void onError() {
                    callback.b();
                }
            });
        }
    }
}
