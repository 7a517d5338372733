/*
 * Gives typed access to the dialog_password layout: the root ConstraintLayout, cancel and OK
 * buttons, the password EditText, two border views and a text view. inflate creates the view tree
 * and delegates to bind. bind checks the six children one by one and builds the holder only if
 * none is absent; otherwise it throws a NullPointerException carrying the missing id's resource
 * name. Because the constructor is private, every instance has all of its fields non-null.
 */
package ralleren.ivo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ralleren.ivo.R;

public final class DialogPasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton dialogPasswordBtnCancel;

  @NonNull
  public final MaterialButton dialogPasswordBtnOk;

  /**
   * Holds the input field only; this class neither reads nor clears the text typed into it.
   */
  @NonNull
  public final EditText etPassword;

  /**
   * Declared as plain View, so any view class placed under this id passes the lookup; the same
   * holds for the top border.
   */
  @NonNull
  public final View passwordViewBottomBorder;

  @NonNull
  public final View passwordViewTopBorder;

  @NonNull
  public final TextView textView;

  /**
   * Private so that bind, after its null checks, is the only caller.
   */
  private DialogPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton dialogPasswordBtnCancel,
      @NonNull MaterialButton dialogPasswordBtnOk, @NonNull EditText etPassword,
      @NonNull View passwordViewBottomBorder, @NonNull View passwordViewTopBorder,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.dialogPasswordBtnCancel = dialogPasswordBtnCancel;
    this.dialogPasswordBtnOk = dialogPasswordBtnOk;
    this.etPassword = etPassword;
    this.passwordViewBottomBorder = passwordViewBottomBorder;
    this.passwordViewTopBorder = passwordViewTopBorder;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and false, so nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded here, so the returned view is always the dialog root that
    // bind expects.
    View root = inflater.inflate(R.layout.dialog_password, parent, false);
    // A true flag with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.dialog_password_btn_cancel;
      MaterialButton dialogPasswordBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogPasswordBtnCancel == null) {
        break missingId;
      }

      id = R.id.dialog_password_btn_ok;
      MaterialButton dialogPasswordBtnOk = ViewBindings.findChildViewById(rootView, id);
      if (dialogPasswordBtnOk == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.password_view_bottom_border;
      View passwordViewBottomBorder = ViewBindings.findChildViewById(rootView, id);
      if (passwordViewBottomBorder == null) {
        break missingId;
      }

      id = R.id.password_view_top_border;
      View passwordViewTopBorder = ViewBindings.findChildViewById(rootView, id);
      if (passwordViewTopBorder == null) {
        break missingId;
      }

      // The id's resource name is textView, and the field takes that name as it stands.
      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout root; any other root class throws a ClassCastException
      // here.
      return new DialogPasswordBinding((ConstraintLayout) rootView, dialogPasswordBtnCancel,
          dialogPasswordBtnOk, etPassword, passwordViewBottomBorder, passwordViewTopBorder,
          textView);
    }
    // For example, if et_password is absent, the two button lookups have passed, id is
    // R.id.et_password, and the message ends with that id's resource name; the three border and
    // text lookups are never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
