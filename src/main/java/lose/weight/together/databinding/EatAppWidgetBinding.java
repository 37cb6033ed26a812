/*
 * Binds the views of the eat_app_widget layout to typed fields. inflate builds the view tree and
 * passes it to bind, which looks up thirteen child views by ID. If any one is absent, bind throws
 * an exception naming the first missing view; otherwise it hands all of them, with the root, to
 * the private constructor. The returned object only holds these references, and getRoot returns
 * the RelativeLayout at the top of the tree.
 */
package lose.weight.together.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class EatAppWidgetBinding implements ViewBinding {
  /**
   * The root passed to bind, kept so getRoot can return it with its concrete RelativeLayout type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView eIvHead;

  @NonNull
  public final ImageView eIvImg;

  @NonNull
  public final ImageView eIvInfo;

  @NonNull
  public final LinearLayout eRlLike;

  @NonNull
  public final TextView eTvHead;

  @NonNull
  public final TextView eTvInfo;

  @NonNull
  public final LinearLayout eatLlLayout;

  @NonNull
  public final ProgressBar eatProgressBar;

  @NonNull
  public final TextView eatTvSubtitle;

  @NonNull
  public final TextView eatTvTitle;

  @NonNull
  public final LinearLayout llLayout;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvWelcome;

  /**
   * Private, so instances come only from bind after every lookup has returned non-null; each field
   * is assigned exactly once here.
   */
  private EatAppWidgetBinding(@NonNull RelativeLayout rootView, @NonNull ImageView eIvHead,
      @NonNull ImageView eIvImg, @NonNull ImageView eIvInfo, @NonNull LinearLayout eRlLike,
      @NonNull TextView eTvHead, @NonNull TextView eTvInfo, @NonNull LinearLayout eatLlLayout,
      @NonNull ProgressBar eatProgressBar, @NonNull TextView eatTvSubtitle,
      @NonNull TextView eatTvTitle, @NonNull LinearLayout llLayout, @NonNull TextView tvTime,
      @NonNull TextView tvWelcome) {
    this.rootView = rootView;
    this.eIvHead = eIvHead;
    this.eIvImg = eIvImg;
    this.eIvInfo = eIvInfo;
    this.eRlLike = eRlLike;
    this.eTvHead = eTvHead;
    this.eTvInfo = eTvInfo;
    this.eatLlLayout = eatLlLayout;
    this.eatProgressBar = eatProgressBar;
    this.eatTvSubtitle = eatTvSubtitle;
    this.eatTvTitle = eatTvTitle;
    this.llLayout = llLayout;
    this.tvTime = tvTime;
    this.tvWelcome = tvWelcome;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root receives no layout params from a container and is not
   * attached to one.
   */
  @NonNull
  public static EatAppWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Any parent given is used by the inflater only to build layout params, because false is passed
   * for attaching. When attachToParent is true, the view is added afterwards with parent.addView,
   * which needs a non-null parent.
   */
  @NonNull
  public static EatAppWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.eat_app_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view beneath rootView in a fixed order, then returns the binding or
   * throws. rootView must itself be a RelativeLayout, or the cast at the return throws
   * ClassCastException.
   */
  @NonNull
  public static EatAppWidgetBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the view that was not
    // found.
    int id;
    // A failed lookup breaks out of this labeled block and skips the return, so control reaches
    // the error path. For example, if e_iv_head is found but e_iv_img is not, id still holds
    // e_iv_img when the block exits, and later views are never searched.
    missingId: {
      id = R.id.e_iv_head;
      ImageView eIvHead = ViewBindings.findChildViewById(rootView, id);
      if (eIvHead == null) {
        break missingId;
      }

      id = R.id.e_iv_img;
      ImageView eIvImg = ViewBindings.findChildViewById(rootView, id);
      if (eIvImg == null) {
        break missingId;
      }

      id = R.id.e_iv_info;
      ImageView eIvInfo = ViewBindings.findChildViewById(rootView, id);
      if (eIvInfo == null) {
        break missingId;
      }

      id = R.id.e_rl_like;
      LinearLayout eRlLike = ViewBindings.findChildViewById(rootView, id);
      if (eRlLike == null) {
        break missingId;
      }

      id = R.id.e_tv_head;
      TextView eTvHead = ViewBindings.findChildViewById(rootView, id);
      if (eTvHead == null) {
        break missingId;
      }

      id = R.id.e_tv_info;
      TextView eTvInfo = ViewBindings.findChildViewById(rootView, id);
      if (eTvInfo == null) {
        break missingId;
      }

      id = R.id.eat_ll_layout;
      LinearLayout eatLlLayout = ViewBindings.findChildViewById(rootView, id);
      if (eatLlLayout == null) {
        break missingId;
      }

      id = R.id.eat_progress_bar;
      ProgressBar eatProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (eatProgressBar == null) {
        break missingId;
      }

      id = R.id.eat_tv_subtitle;
      TextView eatTvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (eatTvSubtitle == null) {
        break missingId;
      }

      id = R.id.eat_tv_title;
      TextView eatTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (eatTvTitle == null) {
        break missingId;
      }

      id = R.id.ll_layout;
      LinearLayout llLayout = ViewBindings.findChildViewById(rootView, id);
      if (llLayout == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_welcome;
      TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcome == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded, so every constructor argument is
      // non-null.
      return new EatAppWidgetBinding((RelativeLayout) rootView, eIvHead, eIvImg, eIvInfo, eRlLike,
          eTvHead, eTvInfo, eatLlLayout, eatProgressBar, eatTvSubtitle, eatTvTitle, llLayout,
          tvTime, tvWelcome);
    }
    // Turns the numeric ID into its resource name so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers of bind and inflate are not forced to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
