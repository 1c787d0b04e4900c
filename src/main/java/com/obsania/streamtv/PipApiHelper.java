package com.obsania.streamtv;

import android.app.PictureInPictureParams;

/**
 * Encapsula as chamadas da API Picture-in-Picture usadas pela MainActivity.
 */
public final class PipApiHelper {

    /**
     * Intencionalmente vazio.
     */
    public static void warmUp() {}

    /** Returns a new {@link PictureInPictureParams.Builder}. */
    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /** Calls {@link MainActivity#enterPictureInPictureMode(PictureInPictureParams)}. */
    public static boolean enterPictureInPicture(MainActivity activity,
                                                PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
