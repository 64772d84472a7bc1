// Stand-in for the Tapjoy SDK's placement. No Tapjoy server is asked: a placement with a name has
// blank content, which showContent puts up as a full-screen dialog.
package com.tapjoy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class TJPlacement {
    private final Context context;
    private final String placementName;
    private final TJPlacementListener listener;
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
        contentReady = true;
        listener.onRequestSuccess(this);
    }

    public boolean isContentAvailable() {
        return contentReady;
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
