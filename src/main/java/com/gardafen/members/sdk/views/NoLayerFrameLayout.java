package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.widget.FrameLayout;

/**
 * Frame layout that keeps whatever layer type it has by ignoring setLayerType calls.
 */
public final class NoLayerFrameLayout extends FrameLayout {
  public NoLayerFrameLayout(Context context) {
    super(context);
  }

  @Override
  public void setLayerType(int layerType, Paint paint) {
    // Requests to change the layer type are ignored.
  }
}
