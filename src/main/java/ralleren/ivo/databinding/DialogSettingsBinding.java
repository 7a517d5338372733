/*
 * Binds the dialog_settings layout to a holder of its root ConstraintLayout and nineteen views,
 * among them two SwitchMaterial toggles, three MaterialButtons, three EditTexts and a set of label
 * and value TextViews. Both inflate overloads produce a view tree and pass it to bind. bind looks
 * up the children by id in a fixed order and builds the holder only when every lookup succeeds;
 * otherwise it throws a NullPointerException naming the first id it could not find. The root is
 * stored twice, once as the private root and once as the public relativeLayout field, so both name
 * the same object.
 */
package ralleren.ivo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ralleren.ivo.R;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found by id like the other children; a view under this id that is not a SwitchMaterial fails
   * with ClassCastException at the assignment in bind.
   */
  @NonNull
  public final SwitchMaterial adminSwitchMode;

  @NonNull
  public final MaterialButton dialogSettingBtnCancel;

  @NonNull
  public final MaterialButton dialogSettingBtnOk;

  @NonNull
  public final MaterialButton dialogSettingResetFaces;

  @NonNull
  public final EditText etFaceVal;

  @NonNull
  public final EditText etServerUrlVal;

  @NonNull
  public final EditText etVehicleVal;

  @NonNull
  public final SwitchMaterial fetchSwitchMode;

  @NonNull
  public final LinearLayout llCustomSettings;

  /**
   * Despite its name this is a ConstraintLayout, and it is the root view itself rather than a
   * child, so getRoot and this field return the same object.
   */
  @NonNull
  public final ConstraintLayout relativeLayout;

  @NonNull
  public final TextView settingsTitle;

  /**
   * Plain View, so the lookup accepts any class under this id.
   */
  @NonNull
  public final View settingsViewTopBorder;

  @NonNull
  public final TextView tvAffiliate;

  @NonNull
  public final TextView tvAffiliateLbl;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvFaceIndexLbl;

  @NonNull
  public final TextView tvServerUrlLbl;

  @NonNull
  public final TextView tvVehicleLbl;

  /**
   * Private, so the only route to an instance is bind, where relativeLayout and rootView arrive as
   * the same view.
   */
  private DialogSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchMaterial adminSwitchMode, @NonNull MaterialButton dialogSettingBtnCancel,
      @NonNull MaterialButton dialogSettingBtnOk,
      @NonNull MaterialButton dialogSettingResetFaces, @NonNull EditText etFaceVal,
      @NonNull EditText etServerUrlVal, @NonNull EditText etVehicleVal,
      @NonNull SwitchMaterial fetchSwitchMode, @NonNull LinearLayout llCustomSettings,
      @NonNull ConstraintLayout relativeLayout, @NonNull TextView settingsTitle,
      @NonNull View settingsViewTopBorder, @NonNull TextView tvAffiliate,
      @NonNull TextView tvAffiliateLbl, @NonNull TextView tvAppVersion,
      @NonNull TextView tvDeviceId, @NonNull TextView tvFaceIndexLbl,
      @NonNull TextView tvServerUrlLbl, @NonNull TextView tvVehicleLbl) {
    this.rootView = rootView;
    this.adminSwitchMode = adminSwitchMode;
    this.dialogSettingBtnCancel = dialogSettingBtnCancel;
    this.dialogSettingBtnOk = dialogSettingBtnOk;
    this.dialogSettingResetFaces = dialogSettingResetFaces;
    this.etFaceVal = etFaceVal;
    this.etServerUrlVal = etServerUrlVal;
    this.etVehicleVal = etVehicleVal;
    this.fetchSwitchMode = fetchSwitchMode;
    this.llCustomSettings = llCustomSettings;
    this.relativeLayout = relativeLayout;
    this.settingsTitle = settingsTitle;
    this.settingsViewTopBorder = settingsViewTopBorder;
    this.tvAffiliate = tvAffiliate;
    this.tvAffiliateLbl = tvAffiliateLbl;
    this.tvAppVersion = tvAppVersion;
    this.tvDeviceId = tvDeviceId;
    this.tvFaceIndexLbl = tvFaceIndexLbl;
    this.tvServerUrlLbl = tvServerUrlLbl;
    this.tvVehicleLbl = tvVehicleLbl;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so no layout params come from a container and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind gets the dialog root; when a parent is given, it only
    // supplies layout params at this point.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    // Needs a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.admin_switch_mode;
      // findChildViewById looks below rootView and yields null when the id is absent, which routes
      // control to the break.
      SwitchMaterial adminSwitchMode = ViewBindings.findChildViewById(rootView, id);
      if (adminSwitchMode == null) {
        break missingId;
      }

      id = R.id.dialog_setting_btn_cancel;
      MaterialButton dialogSettingBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogSettingBtnCancel == null) {
        break missingId;
      }

      id = R.id.dialog_setting_btn_ok;
      MaterialButton dialogSettingBtnOk = ViewBindings.findChildViewById(rootView, id);
      if (dialogSettingBtnOk == null) {
        break missingId;
      }

      id = R.id.dialog_setting_reset_faces;
      MaterialButton dialogSettingResetFaces = ViewBindings.findChildViewById(rootView, id);
      if (dialogSettingResetFaces == null) {
        break missingId;
      }

      id = R.id.et_Face_val;
      EditText etFaceVal = ViewBindings.findChildViewById(rootView, id);
      if (etFaceVal == null) {
        break missingId;
      }

      id = R.id.et_server_url_val;
      EditText etServerUrlVal = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrlVal == null) {
        break missingId;
      }

      id = R.id.et_vehicle_val;
      EditText etVehicleVal = ViewBindings.findChildViewById(rootView, id);
      if (etVehicleVal == null) {
        break missingId;
      }

      id = R.id.fetch_switch_mode;
      SwitchMaterial fetchSwitchMode = ViewBindings.findChildViewById(rootView, id);
      if (fetchSwitchMode == null) {
        break missingId;
      }

      id = R.id.ll_custom_settings;
      LinearLayout llCustomSettings = ViewBindings.findChildViewById(rootView, id);
      if (llCustomSettings == null) {
        break missingId;
      }

      // Taken from rootView, not looked up, so it cannot fail and leaves id unchanged. The cast
      // runs before the later lookups, so a root that is not a ConstraintLayout throws a
      // ClassCastException here even if a later view is also missing.
      ConstraintLayout relativeLayout = (ConstraintLayout) rootView;

      id = R.id.settings_title;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.settings_view_top_border;
      View settingsViewTopBorder = ViewBindings.findChildViewById(rootView, id);
      if (settingsViewTopBorder == null) {
        break missingId;
      }

      id = R.id.tv_affiliate;
      // The affiliate value and its label are separate lookups, so either can be the one reported
      // missing.
      TextView tvAffiliate = ViewBindings.findChildViewById(rootView, id);
      if (tvAffiliate == null) {
        break missingId;
      }

      id = R.id.tv_affiliate_lbl;
      TextView tvAffiliateLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvAffiliateLbl == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_face_index_lbl;
      TextView tvFaceIndexLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvFaceIndexLbl == null) {
        break missingId;
      }

      id = R.id.tv_server_url_lbl;
      TextView tvServerUrlLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvServerUrlLbl == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_lbl;
      TextView tvVehicleLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleLbl == null) {
        break missingId;
      }

      // Reached only after all lookups have passed. The root is cast again here and passed as the
      // same object as relativeLayout, so the two casts always agree.
      return new DialogSettingsBinding((ConstraintLayout) rootView, adminSwitchMode,
          dialogSettingBtnCancel, dialogSettingBtnOk, dialogSettingResetFaces, etFaceVal,
          etServerUrlVal, etVehicleVal, fetchSwitchMode, llCustomSettings, relativeLayout,
          settingsTitle, settingsViewTopBorder, tvAffiliate, tvAffiliateLbl, tvAppVersion,
          tvDeviceId, tvFaceIndexLbl, tvServerUrlLbl, tvVehicleLbl);
    }
    // id still holds the lookup that broke. For example, if tv_device_id is absent, every lookup
    // through tv_app_version has passed and id is R.id.tv_device_id. The message then ends with
    // that resource name, and tv_face_index_lbl and the later lookups are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
