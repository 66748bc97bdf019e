/*
 * Extends the SDL surface to tell native code when a usable surface exists. Readiness is signalled
 * after SDL has handled each size or format change, and loss is signalled before SDL itself
 * handles the surface being destroyed.
 */
package com.valriria;

import android.content.Context;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

public class ProtoSurface extends SDLSurface {
    static native void nativeSurfaceReady();
    static native void nativeSurfaceGone();

    public ProtoSurface(Context context) {
        super(context);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        nativeSurfaceGone();
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        nativeSurfaceReady();
    }
}
