/*
 * Shows an animated screen-saver effect, picked from a numeric setting, but only on devices with
 * enough cores and memory. start checks the hardware, builds the effect, shows the view and posts
 * autoHideTask five seconds later. stop cancels both tasks, releases the effect and hides the
 * view. onDraw hands the shared Paint and the size-derived scale to the effect, and any Throwable
 * there stops the saver.
 */
package com.lorvevik.chess;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import j2.ScreenSaverEffect;
import j2.ScreenSaverEffectEight;
import j2.ScreenSaverEffectFive;
import j2.ScreenSaverEffectFour;
import j2.ScreenSaverEffectNine;
import j2.ScreenSaverEffectOne;
import j2.ScreenSaverEffectSeven;
import j2.ScreenSaverEffectSix;
import j2.ScreenSaverEffectSix2;
import j2.ScreenSaverEffectThree;
import j2.ScreenSaverEffectZero;
import j2.ScreenSaverSettings;
import j2.ScreenSaverTask;

public class ScreenSaverView extends View {

    /**
     * Set true only at the end of a successful start; drawing and resizing are skipped while it is
     * false.
     */
    public boolean active = false;
    public final Paint paint = new Paint();
    /**
     * Stays 0 until the first onSizeChanged call.
     */
    public float scale;

    public ScreenSaverEffect effect = null;

    public ScreenSaverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public final ScreenSaverTask autoHideTask = new ScreenSaverTask(this, 0);
    public final ScreenSaverTask startTask = new ScreenSaverTask(this, 1);

    public final void start() {
        if (!active) {
            try {
                // Resets state first, so a partly built earlier effect is released before a new
                // one is made.
                stop();

                // Only run on devices with at least 4 cores and 1700 MB of RAM
                try {
                    int processors = Runtime.getRuntime().availableProcessors();
                    if(processors<4) {
                        active = false;
                        setVisibility(View.GONE);
                        return;
                    }
                    ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager!=null) {
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(mi);
                        // Integer division of bytes into MiB, so 1.5 GiB gives 1536, which is
                        // below 1700, and the view is hidden.
                        long totalMegabytes = mi.totalMem / 1048576;
                        if(totalMegabytes<1700) {
                            active = false;
                            setVisibility(View.GONE);
                            return;
                        }
                    }
                } catch (Throwable ignored) {
                    active = false;
                    setVisibility(View.GONE);
                    return;
                }

                // A null or non-numeric setting makes parseInt throw; the outer catch then hides
                // the view.
                int selected = Integer.parseInt(ScreenSaverSettings.getScreenSaverEffect());
                // Any value outside 0 to 8, negative ones included, falls through to
                // ScreenSaverEffectNine.
                if (selected == 0)
                    effect = new ScreenSaverEffectZero();
                else if (selected == 1)
                    effect = new ScreenSaverEffectOne();
                else if (selected == 2)
                    effect = new ScreenSaverEffectThree();
                else if (selected == 3)
                    effect = new ScreenSaverEffectFour();
                else if (selected == 4)
                    effect = new ScreenSaverEffectFive();
                else if (selected == 5)
                    effect = new ScreenSaverEffectSix();
                else if (selected == 6)
                    effect = new ScreenSaverEffectSix2();
                else if (selected == 7)
                    effect = new ScreenSaverEffectSeven();
                else if (selected == 8)
                    effect = new ScreenSaverEffectEight();
                else
                    effect = new ScreenSaverEffectNine();

                active = true;
                setVisibility(VISIBLE);
                // The callback is removed again in stop, so stopping within five seconds cancels
                // it.
                postDelayed(autoHideTask, 5 * 1000);
            } catch (Throwable ignored) {
                active = false;
                setVisibility(View.GONE);
            }
        }
    }

    public final void stop() {
        active = false;
        removeCallbacks(autoHideTask);
        removeCallbacks(startTask);
        if (effect != null) {
            effect.release();
            effect = null;
        }
        setVisibility(View.GONE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The active check matters because stop can run between draws and set effect to null.
        if (active && effect != null) {
            try {
                effect.draw(canvas, paint, scale);
            } catch (Throwable ignored) {
                // A failing effect is released and the view hidden, so the same failure does not
                // repeat on every frame.
                stop();
            }
        }
    }

    @Override
    public final void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The longer side over 220 gives the scale, so 1080 by 1920 gives 1920 / 220, about 8.73.
        scale = Math.max(w, h) / 220f;
        if (active && effect != null) {
            try {
                // On the first layout the old size is 0, so only later changes call resize.
                if ((oldw > 0 && oldh > 0))
                    effect.resize(w, h);
            } catch (Throwable ignored) {
            }
        }
    }
}
