/*
 * Turns the camera_activity layout into a typed holder of its root RelativeLayout and fifteen
 * child views. Both inflate overloads end in bind, which looks up every required child by id in a
 * fixed order and constructs the holder only when all of them are found. Otherwise it throws a
 * NullPointerException naming the first missing id. The constructor is private, so bind is the
 * only way an instance is made, and every public field is non-null once a caller holds one. The
 * fields are final and set once, so they keep the views that were found when bind ran.
 */
package ralleren.ivo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralleren.ivo.ui.riderrecognition.GraphicOverlay;

import ralleren.ivo.R;

public final class CameraActivityBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts it to RelativeLayout, so the
   * layout's top element must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final EditText etEyeValue;

  @NonNull
  public final EditText etHeadValue;

  @NonNull
  public final GraphicOverlay graphicOverlayQRC;

  @NonNull
  public final ImageView ivFace1;

  @NonNull
  public final ImageView ivFace2;

  @NonNull
  public final ImageView ivFace3;

  @NonNull
  public final LinearLayout llEyeMovement;

  @NonNull
  public final LinearLayout llFaces;

  @NonNull
  public final LinearLayout llHeadAdjustment;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout rlActivateAdmin;

  @NonNull
  public final RelativeLayout rlAddRider;

  @NonNull
  public final TextView tvFetchRiderFaces;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private so that instances come only from bind, after each of the fifteen views has passed its
   * null check.
   */
  private CameraActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout container, @NonNull EditText etEyeValue,
      @NonNull EditText etHeadValue, @NonNull GraphicOverlay graphicOverlayQRC,
      @NonNull ImageView ivFace1, @NonNull ImageView ivFace2, @NonNull ImageView ivFace3,
      @NonNull LinearLayout llEyeMovement, @NonNull LinearLayout llFaces,
      @NonNull LinearLayout llHeadAdjustment, @NonNull ProgressBar progressBar,
      @NonNull RelativeLayout rlActivateAdmin, @NonNull RelativeLayout rlAddRider,
      @NonNull TextView tvFetchRiderFaces, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.container = container;
    this.etEyeValue = etEyeValue;
    this.etHeadValue = etHeadValue;
    this.graphicOverlayQRC = graphicOverlayQRC;
    this.ivFace1 = ivFace1;
    this.ivFace2 = ivFace2;
    this.ivFace3 = ivFace3;
    this.llEyeMovement = llEyeMovement;
    this.llFaces = llFaces;
    this.llHeadAdjustment = llHeadAdjustment;
    this.progressBar = progressBar;
    this.rlActivateAdmin = rlActivateAdmin;
    this.rlAddRider = rlAddRider;
    this.tvFetchRiderFaces = tvFetchRiderFaces;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that the root's layout params are built from it. The call always
    // uses attachToParent false, so the inflated root, not the parent, comes back and can be
    // handed to bind; attaching, when wanted, happens separately below.
    View root = inflater.inflate(R.layout.camera_activity, parent, false);
    // When attachToParent is true the parent must be non-null. The single-argument overload passes
    // null with false, so it never reaches addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.container;
      // findChildViewById returns null when no view under the root has this id. A view that has
      // the id but is of another class instead fails at this typed assignment with a
      // ClassCastException, not through the missing-view path.
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.et_eye_value;
      EditText etEyeValue = ViewBindings.findChildViewById(rootView, id);
      if (etEyeValue == null) {
        break missingId;
      }

      id = R.id.et_head_value;
      EditText etHeadValue = ViewBindings.findChildViewById(rootView, id);
      if (etHeadValue == null) {
        break missingId;
      }

      id = R.id.graphic_overlayQRC;
      GraphicOverlay graphicOverlayQRC = ViewBindings.findChildViewById(rootView, id);
      if (graphicOverlayQRC == null) {
        break missingId;
      }

      id = R.id.iv_face1;
      ImageView ivFace1 = ViewBindings.findChildViewById(rootView, id);
      if (ivFace1 == null) {
        break missingId;
      }

      id = R.id.iv_face2;
      ImageView ivFace2 = ViewBindings.findChildViewById(rootView, id);
      if (ivFace2 == null) {
        break missingId;
      }

      id = R.id.iv_face3;
      ImageView ivFace3 = ViewBindings.findChildViewById(rootView, id);
      if (ivFace3 == null) {
        break missingId;
      }

      id = R.id.ll_eye_movement;
      LinearLayout llEyeMovement = ViewBindings.findChildViewById(rootView, id);
      if (llEyeMovement == null) {
        break missingId;
      }

      id = R.id.ll_faces;
      LinearLayout llFaces = ViewBindings.findChildViewById(rootView, id);
      if (llFaces == null) {
        break missingId;
      }

      id = R.id.ll_head_adjustment;
      LinearLayout llHeadAdjustment = ViewBindings.findChildViewById(rootView, id);
      if (llHeadAdjustment == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rl_activate_admin;
      RelativeLayout rlActivateAdmin = ViewBindings.findChildViewById(rootView, id);
      if (rlActivateAdmin == null) {
        break missingId;
      }

      id = R.id.rl_add_rider;
      RelativeLayout rlAddRider = ViewBindings.findChildViewById(rootView, id);
      if (rlAddRider == null) {
        break missingId;
      }

      id = R.id.tv_fetch_rider_faces;
      TextView tvFetchRiderFaces = ViewBindings.findChildViewById(rootView, id);
      if (tvFetchRiderFaces == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The cast needs the inflated root to be a
      // RelativeLayout, otherwise it throws a ClassCastException.
      return new CameraActivityBinding((RelativeLayout) rootView, container, etEyeValue, etHeadValue,
          graphicOverlayQRC, ivFace1, ivFace2, ivFace3, llEyeMovement, llFaces, llHeadAdjustment,
          progressBar, rlActivateAdmin, rlAddRider, tvFetchRiderFaces, tvStatus);
    }
    // Reached only through a break, so id holds the first lookup that failed. For example, if
    // iv_face2 is absent, the lookups from container through iv_face1 succeed, id is
    // R.id.iv_face2, and the message ends with its resource name in package:id/iv_face2 form. The
    // lookups after it are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
