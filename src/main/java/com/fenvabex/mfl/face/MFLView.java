package com.fenvabex.mfl.face;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvabex.mfl.face.pl.VideoPhotoLivenessFragment;
import com.fenvabex.mfl.face.util.Logger;

/**
 * Custom view class for liveness detection.
 */
public class MFLView extends FrameLayout {

  /**
   * Forces a synchronous measure and layout at the current size, so children added after the
   * normal layout pass still get sized.
   */
  private final Runnable measureAndLayout =
      () -> {
        measure(
            MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
      };

  public MFLView(Context context) {
    super(context);
  }

  public MFLView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MFLView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void requestLayout() {
    super.requestLayout();
    // Queued after every request so the pass runs even when the framework skips the layout cycle
    // for this view.
    post(measureAndLayout);
  }

  /** Shows the liveness detection fragment inside this view. */
  public void startLivenessActivity() {
    Logger.log("startLivenessActivity() invoked.");
    try {
      // Assumes the context is an AppCompatActivity; any other context throws ClassCastException,
      // which the catch does not handle.
      FragmentManager fragmentManager =
          ((AppCompatActivity) getContext()).getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
        VideoPhotoLivenessFragment fragment = VideoPhotoLivenessFragment.newInstance();
      // Uses this view's id as the container, so the view needs an id; the tag lets the fragment
      // be looked up later.
      transaction.replace(getId(), fragment, "fragment_pl_liveness");
      // Allows committing after state has been saved, at the cost of losing the transaction if the
      // activity is recreated.
      transaction.commitAllowingStateLoss();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      Logger.log("startLivenessActivity() -> exception=" + e.getMessage());
    }
  }
}
