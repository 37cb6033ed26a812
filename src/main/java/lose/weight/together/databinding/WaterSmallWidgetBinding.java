/*
 * Holds the views of the water_small_widget layout in typed final fields, under a LinearLayout
 * root with five required children. inflate builds the tree and hands it to bind. bind checks the
 * five ids in order and throws on the first one that is missing. Otherwise it returns an instance
 * whose fields all point into the tree returned by getRoot.
 */
package lose.weight.together.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lose.weight.together.R;

public final class WaterSmallWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgPbWater;

  @NonNull
  public final LinearLayout llWaterContent;

  @NonNull
  public final TextView tvWaterSmallCup;

  @NonNull
  public final TextView tvWaterSmallTitle;

  @NonNull
  public final TextView tvWaterSmallValue;

  /**
   * Private so that only bind creates instances, after every view has passed its null check.
   */
  private WaterSmallWidgetBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgPbWater,
      @NonNull LinearLayout llWaterContent, @NonNull TextView tvWaterSmallCup,
      @NonNull TextView tvWaterSmallTitle, @NonNull TextView tvWaterSmallValue) {
    this.rootView = rootView;
    this.imgPbWater = imgPbWater;
    this.llWaterContent = llWaterContent;
    this.tvWaterSmallCup = tvWaterSmallCup;
    this.tvWaterSmallTitle = tvWaterSmallTitle;
    this.tvWaterSmallValue = tvWaterSmallValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WaterSmallWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WaterSmallWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the parent's layout params for the root but leaves attaching to addView
    // below. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.water_small_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WaterSmallWidgetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Success returns inside this block, so the statements after it run only after a break, with
    // id set to the lookup that failed.
    missingId: {
      id = R.id.img_pb_water;
      // If tv_water_small_cup were absent but this view present, the breaks would stop at the
      // third lookup and report that id.
      ImageView imgPbWater = ViewBindings.findChildViewById(rootView, id);
      if (imgPbWater == null) {
        break missingId;
      }

      id = R.id.ll_water_content;
      LinearLayout llWaterContent = ViewBindings.findChildViewById(rootView, id);
      if (llWaterContent == null) {
        break missingId;
      }

      id = R.id.tv_water_small_cup;
      TextView tvWaterSmallCup = ViewBindings.findChildViewById(rootView, id);
      if (tvWaterSmallCup == null) {
        break missingId;
      }

      id = R.id.tv_water_small_title;
      TextView tvWaterSmallTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWaterSmallTitle == null) {
        break missingId;
      }

      id = R.id.tv_water_small_value;
      TextView tvWaterSmallValue = ViewBindings.findChildViewById(rootView, id);
      if (tvWaterSmallValue == null) {
        break missingId;
      }

      // Casting throws ClassCastException if the layout's root is not a LinearLayout.
      return new WaterSmallWidgetBinding((LinearLayout) rootView, imgPbWater, llWaterContent,
          tvWaterSmallCup, tvWaterSmallTitle, tvWaterSmallValue);
    }
    // Converts the failing numeric id into its resource name so the exception message identifies
    // the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
