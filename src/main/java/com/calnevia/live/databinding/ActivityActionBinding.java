/*
 * Gives typed access to the views of the activity_action layout instead of repeated lookups.
 * inflate builds the layout and passes its root to bind. bind looks up each required child by id,
 * checks that it is present, and only then calls the private constructor, so every public field is
 * non-null once an instance exists. A root that lacks any of the fifteen child views makes bind
 * throw rather than return a partial binding. Instances hold only these final references, fixed at
 * construction.
 */
package com.calnevia.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.calnevia.live.R;
import com.calnevia.live.widgets.AutoFitTextureView;
import com.calnevia.live.widgets.FaceFrameView;

public final class ActivityActionBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which returns it typed as RelativeLayout rather than
   * plain View.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView centerHint;

  @NonNull
  public final FaceFrameView frameView;

  @NonNull
  public final ImageButton ibClose;

  @NonNull
  public final LinearLayout llAntiscam;

  @NonNull
  public final TextView logText;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LottieAnimationView lottieAntiscam;

  @NonNull
  public final LottieAnimationView lottieView;

  @NonNull
  public final AutoFitTextureView preview;

  @NonNull
  public final View statusBar;

  @NonNull
  public final RelativeLayout toolbar;

  @NonNull
  public final TextView tvAntiscam;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final Button viewLog;

  /**
   * Private, so bind is the only caller, and bind calls it only after every lookup has succeeded;
   * none of these arguments is null in practice.
   */
  private ActivityActionBinding(@NonNull RelativeLayout rootView, @NonNull TextView centerHint,
      @NonNull FaceFrameView frameView, @NonNull ImageButton ibClose,
      @NonNull LinearLayout llAntiscam, @NonNull TextView logText, @NonNull ImageView logo,
      @NonNull LottieAnimationView lottieAntiscam, @NonNull LottieAnimationView lottieView,
      @NonNull AutoFitTextureView preview, @NonNull View statusBar,
      @NonNull RelativeLayout toolbar, @NonNull TextView tvAntiscam, @NonNull TextView tvTitle,
      @NonNull TextView versionText, @NonNull Button viewLog) {
    this.rootView = rootView;
    this.centerHint = centerHint;
    this.frameView = frameView;
    this.ibClose = ibClose;
    this.llAntiscam = llAntiscam;
    this.logText = logText;
    this.logo = logo;
    this.lottieAntiscam = lottieAntiscam;
    this.lottieView = lottieView;
    this.preview = preview;
    this.statusBar = statusBar;
    this.toolbar = toolbar;
    this.tvAntiscam = tvAntiscam;
    this.tvTitle = tvTitle;
    this.versionText = versionText;
    this.viewLog = viewLog;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML are not turned into LayoutParams,
    // and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches by hand below, so bind gets the inflated layout root itself and
    // not the parent, which inflate would return when attaching. The parent is still passed so
    // that its LayoutParams type is used for the root.
    View root = inflater.inflate(R.layout.activity_action, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActionBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    // The lookups run in a fixed order, each setting id before it searches. For example, if
    // ib_close is absent, centerHint and frame_view were already found, the third check breaks
    // out, and id holds R.id.ib_close for the message below.
    missingId: {
      id = R.id.centerHint;
      TextView centerHint = ViewBindings.findChildViewById(rootView, id);
      if (centerHint == null) {
        break missingId;
      }

      id = R.id.frame_view;
      FaceFrameView frameView = ViewBindings.findChildViewById(rootView, id);
      if (frameView == null) {
        break missingId;
      }

      id = R.id.ib_close;
      ImageButton ibClose = ViewBindings.findChildViewById(rootView, id);
      if (ibClose == null) {
        break missingId;
      }

      id = R.id.ll_antiscam;
      LinearLayout llAntiscam = ViewBindings.findChildViewById(rootView, id);
      if (llAntiscam == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.lottie_antiscam;
      LottieAnimationView lottieAntiscam = ViewBindings.findChildViewById(rootView, id);
      if (lottieAntiscam == null) {
        break missingId;
      }

      id = R.id.lottie_view;
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      id = R.id.preview;
      AutoFitTextureView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.status_bar;
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      RelativeLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_antiscam;
      TextView tvAntiscam = ViewBindings.findChildViewById(rootView, id);
      if (tvAntiscam == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.viewLog;
      Button viewLog = ViewBindings.findChildViewById(rootView, id);
      if (viewLog == null) {
        break missingId;
      }

      // Reached only when all fifteen views were found. The cast needs the inflated root to be a
      // RelativeLayout, or it throws ClassCastException.
      return new ActivityActionBinding((RelativeLayout) rootView, centerHint, frameView, ibClose,
          llAntiscam, logText, logo, lottieAntiscam, lottieView, preview, statusBar, toolbar,
          tvAntiscam, tvTitle, versionText, viewLog);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, so the message
    // shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a layout that drops or renames a required id is caught at bind time
    // instead of later, when a field would be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
