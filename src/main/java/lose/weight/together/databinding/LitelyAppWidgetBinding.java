/*
 * Holds the views of the litely_app_widget layout in typed final fields, so callers can use them
 * without their own id lookups. Both inflate overloads build the view tree and pass it to bind.
 * bind looks up thirteen child ids in a fixed order. It either builds the instance or throws on
 * the first id it cannot find. The root must be a RelativeLayout, because bind casts it. Every
 * field of a constructed instance is set and points into the single tree returned by getRoot.
 */
package lose.weight.together.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lose.weight.together.R;

public final class LitelyAppWidgetBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout so getRoot can return the concrete type without callers casting.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Chronometer appwidgetText;

  @NonNull
  public final ImageView ivHead;

  @NonNull
  public final ImageView ivImg;

  @NonNull
  public final ImageView ivInfo;

  @NonNull
  public final LinearLayout llLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout rlFasting;

  @NonNull
  public final LinearLayout rlLike;

  @NonNull
  public final TextView tvHead;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvState;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that instances come only from bind, which passes views it has already checked for
   * null.
   */
  private LitelyAppWidgetBinding(@NonNull RelativeLayout rootView,
      @NonNull Chronometer appwidgetText, @NonNull ImageView ivHead, @NonNull ImageView ivImg,
      @NonNull ImageView ivInfo, @NonNull LinearLayout llLayout, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout rlFasting, @NonNull LinearLayout rlLike, @NonNull TextView tvHead,
      @NonNull TextView tvInfo, @NonNull TextView tvState, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.appwidgetText = appwidgetText;
    this.ivHead = ivHead;
    this.ivImg = ivImg;
    this.ivInfo = ivInfo;
    this.llLayout = llLayout;
    this.progressBar = progressBar;
    this.rlFasting = rlFasting;
    this.rlLike = rlLike;
    this.tvHead = tvHead;
    this.tvInfo = tvInfo;
    this.tvState = tvState;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LitelyAppWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LitelyAppWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here still lets the parent supply layout params for the root, while attaching
    // is left to the explicit addView below. A null parent with attachToParent true makes addView
    // throw.
    View root = inflater.inflate(R.layout.litely_app_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LitelyAppWidgetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Labeled block: the success path returns from inside it, so the code after the block runs
    // only after a break, with id holding the lookup that failed.
    missingId: {
      id = R.id.appwidget_text;
      // A null here means the tree under rootView has no view with this id. Since checks run in
      // order, only the first missing id is ever reported.
      Chronometer appwidgetText = ViewBindings.findChildViewById(rootView, id);
      if (appwidgetText == null) {
        break missingId;
      }

      id = R.id.iv_head;
      ImageView ivHead = ViewBindings.findChildViewById(rootView, id);
      if (ivHead == null) {
        break missingId;
      }

      id = R.id.iv_img;
      ImageView ivImg = ViewBindings.findChildViewById(rootView, id);
      if (ivImg == null) {
        break missingId;
      }

      id = R.id.iv_info;
      ImageView ivInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivInfo == null) {
        break missingId;
      }

      id = R.id.ll_layout;
      LinearLayout llLayout = ViewBindings.findChildViewById(rootView, id);
      if (llLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rl_fasting;
      LinearLayout rlFasting = ViewBindings.findChildViewById(rootView, id);
      if (rlFasting == null) {
        break missingId;
      }

      id = R.id.rl_like;
      LinearLayout rlLike = ViewBindings.findChildViewById(rootView, id);
      if (rlLike == null) {
        break missingId;
      }

      id = R.id.tv_head;
      TextView tvHead = ViewBindings.findChildViewById(rootView, id);
      if (tvHead == null) {
        break missingId;
      }

      id = R.id.tv_info;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tv_state;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is some other type, even when all
      // thirteen children are found.
      return new LitelyAppWidgetBinding((RelativeLayout) rootView, appwidgetText, ivHead, ivImg,
          ivInfo, llLayout, progressBar, rlFasting, rlLike, tvHead, tvInfo, tvState, tvSubtitle,
          tvTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the layout id rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
