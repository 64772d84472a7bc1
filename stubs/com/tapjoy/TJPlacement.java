// Stand-in for the Tapjoy SDK's placement. No Tapjoy server is asked: a placement with a name has
// blank content, available when the request succeeds and ready once it has "downloaded" on the main
// looper, which showContent puts up as a full-screen dialog.
package com.tapjoy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final Context context;
    private final String placementName;
    private final TJPlacementListener listener;
    private boolean contentAvailable;
    private boolean contentReady;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.context = context;
        this.placementName = placementName;
        this.listener = listener;
    }

    public void requestContent() {
        if (placementName == null || placementName.isEmpty()) {
            listener.onRequestFailure(this, new TJError(0, "no placement name"));
            return;
        }
        contentAvailable = true;
        listener.onRequestSuccess(this);
        final TJPlacement placement = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                contentReady = true;
                listener.onContentReady(placement);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        final TJPlacement placement = this;
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onContentDismiss(placement);
            }
        });
        dialog.show();
        listener.onContentShow(placement);
    }
}
