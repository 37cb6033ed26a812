/*
 * Binds the views of the fasting_small_widget layout to typed fields. Either inflate method
 * creates the tree and passes it to bind, which looks up eleven child views by ID. If every lookup
 * succeeds, bind builds the binding through the private constructor; otherwise it throws, naming
 * the first ID it could not find. Instances only keep references to views owned by the inflated
 * tree, and getRoot returns its top-level RelativeLayout.
 */
package lose.weight.together.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lose.weight.together.R;

public final class FastingSmallWidgetBinding implements ViewBinding {
  /**
   * The top-level view handed to bind, stored so getRoot can return it typed as RelativeLayout
   * rather than plain View.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Chronometer cmFastingTimeSmall;

  @NonNull
  public final ImageView imgFastingBg;

  @NonNull
  public final ImageView imgFastingSmall;

  @NonNull
  public final ImageView imgPbFasting;

  @NonNull
  public final RelativeLayout llFastingContent;

  @NonNull
  public final LinearLayout llFastingTime;

  @NonNull
  public final RelativeLayout rlTitle;

  @NonNull
  public final TextView tvFastingSmallPm;

  @NonNull
  public final TextView tvFastingSmallTimeNow;

  @NonNull
  public final TextView tvFastingSmallTitle;

  @NonNull
  public final TextView tvFastingSmallValue;

  private FastingSmallWidgetBinding(@NonNull RelativeLayout rootView,
      @NonNull Chronometer cmFastingTimeSmall, @NonNull ImageView imgFastingBg,
      @NonNull ImageView imgFastingSmall, @NonNull ImageView imgPbFasting,
      @NonNull RelativeLayout llFastingContent, @NonNull LinearLayout llFastingTime,
      @NonNull RelativeLayout rlTitle, @NonNull TextView tvFastingSmallPm,
      @NonNull TextView tvFastingSmallTimeNow, @NonNull TextView tvFastingSmallTitle,
      @NonNull TextView tvFastingSmallValue) {
    this.rootView = rootView;
    this.cmFastingTimeSmall = cmFastingTimeSmall;
    this.imgFastingBg = imgFastingBg;
    this.imgFastingSmall = imgFastingSmall;
    this.imgPbFasting = imgPbFasting;
    this.llFastingContent = llFastingContent;
    this.llFastingTime = llFastingTime;
    this.rlTitle = rlTitle;
    this.tvFastingSmallPm = tvFastingSmallPm;
    this.tvFastingSmallTimeNow = tvFastingSmallTimeNow;
    this.tvFastingSmallTitle = tvFastingSmallTitle;
    this.tvFastingSmallValue = tvFastingSmallValue;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent and no attaching; the root's XML layout params are not applied
   * because no container is given.
   */
  @NonNull
  public static FastingSmallWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation itself never attaches: the parent only supplies layout params. Attaching is done
   * separately with parent.addView when attachToParent is true, and that step requires parent to
   * be non-null.
   */
  @NonNull
  public static FastingSmallWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fasting_small_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches rootView's descendants for each required ID in a fixed order and stops at the first
   * one missing. The final cast requires rootView to be a RelativeLayout.
   */
  @NonNull
  public static FastingSmallWidgetBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, on failure, it identifies exactly which view was
    // missing.
    int id;
    // Breaking out of this labeled block bypasses the return and lands on the exception code. For
    // example, if cm_fasting_time_small and img_fasting_bg are found but img_fasting_small is not,
    // the block exits with id set to img_fasting_small, and the remaining eight IDs are not
    // searched.
    missingId: {
      id = R.id.cm_fasting_time_small;
      Chronometer cmFastingTimeSmall = ViewBindings.findChildViewById(rootView, id);
      if (cmFastingTimeSmall == null) {
        break missingId;
      }

      id = R.id.img_fasting_bg;
      ImageView imgFastingBg = ViewBindings.findChildViewById(rootView, id);
      if (imgFastingBg == null) {
        break missingId;
      }

      id = R.id.img_fasting_small;
      ImageView imgFastingSmall = ViewBindings.findChildViewById(rootView, id);
      if (imgFastingSmall == null) {
        break missingId;
      }

      id = R.id.img_pb_fasting;
      ImageView imgPbFasting = ViewBindings.findChildViewById(rootView, id);
      if (imgPbFasting == null) {
        break missingId;
      }

      id = R.id.ll_fasting_content;
      RelativeLayout llFastingContent = ViewBindings.findChildViewById(rootView, id);
      if (llFastingContent == null) {
        break missingId;
      }

      id = R.id.ll_fasting_time;
      LinearLayout llFastingTime = ViewBindings.findChildViewById(rootView, id);
      if (llFastingTime == null) {
        break missingId;
      }

      id = R.id.rl_title;
      RelativeLayout rlTitle = ViewBindings.findChildViewById(rootView, id);
      if (rlTitle == null) {
        break missingId;
      }

      id = R.id.tv_fasting_small_pm;
      TextView tvFastingSmallPm = ViewBindings.findChildViewById(rootView, id);
      if (tvFastingSmallPm == null) {
        break missingId;
      }

      id = R.id.tv_fasting_small_time_now;
      TextView tvFastingSmallTimeNow = ViewBindings.findChildViewById(rootView, id);
      if (tvFastingSmallTimeNow == null) {
        break missingId;
      }

      id = R.id.tv_fasting_small_title;
      TextView tvFastingSmallTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFastingSmallTitle == null) {
        break missingId;
      }

      id = R.id.tv_fasting_small_value;
      TextView tvFastingSmallValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFastingSmallValue == null) {
        break missingId;
      }

      // Only reachable after all eleven lookups returned non-null views.
      return new FastingSmallWidgetBinding((RelativeLayout) rootView, cmFastingTimeSmall,
          imgFastingBg, imgFastingSmall, imgPbFasting, llFastingContent, llFastingTime, rlTitle,
          tvFastingSmallPm, tvFastingSmallTimeNow, tvFastingSmallTitle, tvFastingSmallValue);
    }
    // Resolves the integer ID to its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers are not forced to handle it; it signals that the layout and this
    // binding disagree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
