package com.ixlavio.instaSave.Widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Two-finger zoom over an activity. When two fingers go down on an image given to setup, a copy
 * of it shows over the activity at the same place and follows the pinch; when a finger lifts,
 * the copy goes. The activity passes every touch to handleTouchEvent first.
 */
public class DisplayImageHelper {

    private static final Set<ImageView> zoomableImages =
            Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());

    private final Activity activity;
    private final List<TouchListener> listeners = new ArrayList<>();
    private ImageView shownImage;
    private ImageView zoomCopy;
    private float startDistance;

    public DisplayImageHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Makes the image zoomable by two fingers.
     */
    public static void setup(ImageView image) {
        zoomableImages.add(image);
    }

    public void addListener(TouchListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TouchListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns true while the zoom copy shows, and for the lift that ends it.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (zoomCopy == null && event.getPointerCount() == 2) {
                    show(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoomCopy != null && event.getPointerCount() >= 2) {
                    float scale = distance(event) / startDistance;
                    zoomCopy.setScaleX(scale);
                    zoomCopy.setScaleY(scale);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (zoomCopy != null) {
                    dismiss();
                    return true;
                }
                break;
        }
        return zoomCopy != null;
    }

    private void show(MotionEvent event) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        int[] decorLocation = new int[2];
        decorView.getLocationOnScreen(decorLocation);
        for (ImageView image : zoomableImages) {
            int[] location = new int[2];
            image.getLocationOnScreen(location);
            // Only an image shown in this activity, under the first finger.
            if (!image.isShown() || image.getRootView() != decorView
                    || event.getRawX() < location[0] || event.getRawX() >= location[0] + image.getWidth()
                    || event.getRawY() < location[1] || event.getRawY() >= location[1] + image.getHeight()) {
                continue;
            }
            Drawable drawable = image.getDrawable();
            zoomCopy = new ImageView(activity);
            zoomCopy.setScaleType(image.getScaleType());
            // A drawable draws for one view only, so the copy gets its own.
            zoomCopy.setImageDrawable(drawable == null || drawable.getConstantState() == null
                    ? drawable : drawable.getConstantState().newDrawable());
            zoomCopy.setX(location[0] - decorLocation[0]);
            zoomCopy.setY(location[1] - decorLocation[1]);
            decorView.addView(zoomCopy, new FrameLayout.LayoutParams(image.getWidth(), image.getHeight()));
            shownImage = image;
            startDistance = Math.max(distance(event), 1f);
            for (TouchListener listener : listeners) {
                listener.onShow(image);
            }
            return;
        }
    }

    private void dismiss() {
        ((ViewGroup) zoomCopy.getParent()).removeView(zoomCopy);
        zoomCopy = null;
        for (TouchListener listener : listeners) {
            listener.onDismiss(shownImage);
        }
        shownImage = null;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public interface TouchListener {
        void onShow(View v);

        void onDismiss(View v);
    }
}
