/*
 * Binds the views of the litely_app_fasting_water_half_widget layout to typed fields. inflate
 * creates the tree and passes its root to bind, which looks up twelve child views by ID. On
 * success, bind passes them with the root to the private constructor; on the first failure, it
 * throws with that view's resource name. The binding holds references only. getRoot exposes the
 * top-level RelativeLayout to callers such as code that needs the whole tree.
 */
package lose.weight.together.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lose.weight.together.R;

public final class LitelyAppFastingWaterHalfWidgetBinding implements ViewBinding {
  /**
   * The root given to bind, kept so getRoot can return it as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Chronometer cmFastingHalf;

  @NonNull
  public final TextView cmWaterHalf;

  @NonNull
  public final ImageView imgCenterLine;

  @NonNull
  public final ImageView imgFastingHalfState;

  @NonNull
  public final ImageView imgFastingPb;

  @NonNull
  public final ImageView imgWaterHalfState;

  @NonNull
  public final ImageView imgWaterPb;

  @NonNull
  public final FrameLayout rlFastingWaterHalfContainer;

  @NonNull
  public final FrameLayout rlWaterHalfContainer;

  @NonNull
  public final TextView tvFastingHalfState;

  @NonNull
  public final TextView tvFastingHalfTitle;

  @NonNull
  public final TextView tvWaterHalfTitle;

  /**
   * Private, so the only route to an instance is bind, which guarantees every argument is
   * non-null. Fields are final and set once here.
   */
  private LitelyAppFastingWaterHalfWidgetBinding(@NonNull RelativeLayout rootView,
      @NonNull Chronometer cmFastingHalf, @NonNull TextView cmWaterHalf,
      @NonNull ImageView imgCenterLine, @NonNull ImageView imgFastingHalfState,
      @NonNull ImageView imgFastingPb, @NonNull ImageView imgWaterHalfState,
      @NonNull ImageView imgWaterPb, @NonNull FrameLayout rlFastingWaterHalfContainer,
      @NonNull FrameLayout rlWaterHalfContainer, @NonNull TextView tvFastingHalfState,
      @NonNull TextView tvFastingHalfTitle, @NonNull TextView tvWaterHalfTitle) {
    this.rootView = rootView;
    this.cmFastingHalf = cmFastingHalf;
    this.cmWaterHalf = cmWaterHalf;
    this.imgCenterLine = imgCenterLine;
    this.imgFastingHalfState = imgFastingHalfState;
    this.imgFastingPb = imgFastingPb;
    this.imgWaterHalfState = imgWaterHalfState;
    this.imgWaterPb = imgWaterPb;
    this.rlFastingWaterHalfContainer = rlFastingWaterHalfContainer;
    this.rlWaterHalfContainer = rlWaterHalfContainer;
    this.tvFastingHalfState = tvFastingHalfState;
    this.tvFastingHalfTitle = tvFastingHalfTitle;
    this.tvWaterHalfTitle = tvWaterHalfTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and without a parent, so the root's XML layout params are not applied.
   */
  @NonNull
  public static LitelyAppFastingWaterHalfWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when present, only supplies layout params, since attaching during inflation is
   * always off. If attachToParent is true, the root is added with parent.addView afterwards, which
   * requires parent to be non-null.
   */
  @NonNull
  public static LitelyAppFastingWaterHalfWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.litely_app_fasting_water_half_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each required view under rootView in a fixed order. The declared type of each local
   * decides what the generic lookup result is cast to, so a view of another class fails with
   * ClassCastException rather than being returned. rootView must be a RelativeLayout for the final
   * cast.
   */
  @NonNull
  public static LitelyAppFastingWaterHalfWidgetBinding bind(@NonNull View rootView) {
    // Set just before each lookup so that, after a break, it holds the ID that was not found.
    int id;
    // A missing view breaks out of this block, skipping the return and reaching the error code.
    // For example, if cm_fasting_half is found but cm_water_half is not, the block exits with id
    // equal to cm_water_half, and the remaining ten IDs are never looked up.
    missingId: {
      id = R.id.cm_fasting_half;
      Chronometer cmFastingHalf = ViewBindings.findChildViewById(rootView, id);
      if (cmFastingHalf == null) {
        break missingId;
      }

      id = R.id.cm_water_half;
      TextView cmWaterHalf = ViewBindings.findChildViewById(rootView, id);
      if (cmWaterHalf == null) {
        break missingId;
      }

      id = R.id.img_center_line;
      ImageView imgCenterLine = ViewBindings.findChildViewById(rootView, id);
      if (imgCenterLine == null) {
        break missingId;
      }

      id = R.id.img_fasting_half_state;
      ImageView imgFastingHalfState = ViewBindings.findChildViewById(rootView, id);
      if (imgFastingHalfState == null) {
        break missingId;
      }

      id = R.id.img_fasting_pb;
      ImageView imgFastingPb = ViewBindings.findChildViewById(rootView, id);
      if (imgFastingPb == null) {
        break missingId;
      }

      id = R.id.img_water_half_state;
      ImageView imgWaterHalfState = ViewBindings.findChildViewById(rootView, id);
      if (imgWaterHalfState == null) {
        break missingId;
      }

      id = R.id.img_water_pb;
      ImageView imgWaterPb = ViewBindings.findChildViewById(rootView, id);
      if (imgWaterPb == null) {
        break missingId;
      }

      id = R.id.rl_fasting_water_half_container;
      FrameLayout rlFastingWaterHalfContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlFastingWaterHalfContainer == null) {
        break missingId;
      }

      id = R.id.rl_water_half_container;
      FrameLayout rlWaterHalfContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlWaterHalfContainer == null) {
        break missingId;
      }

      id = R.id.tv_Fasting_half_state;
      TextView tvFastingHalfState = ViewBindings.findChildViewById(rootView, id);
      if (tvFastingHalfState == null) {
        break missingId;
      }

      id = R.id.tv_fasting_half_title;
      TextView tvFastingHalfTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFastingHalfTitle == null) {
        break missingId;
      }

      id = R.id.tv_water_half_title;
      TextView tvWaterHalfTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWaterHalfTitle == null) {
        break missingId;
      }

      // Reached only if all twelve lookups succeeded, in the same order as the constructor
      // parameters.
      return new LitelyAppFastingWaterHalfWidgetBinding((RelativeLayout) rootView, cmFastingHalf,
          cmWaterHalf, imgCenterLine, imgFastingHalfState, imgFastingPb, imgWaterHalfState,
          imgWaterPb, rlFastingWaterHalfContainer, rlWaterHalfContainer, tvFastingHalfState,
          tvFastingHalfTitle, tvWaterHalfTitle);
    }
    // Converts the failing integer ID to its resource name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so bind and both inflate methods declare nothing; a layout lacking any of the
    // twelve views fails here at bind time, not later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
