/*
 * Wraps the dialog_affiliate layout in a holder of its root ConstraintLayout plus two buttons, a
 * title, a radio group and a separator view. inflate builds the view tree and hands it to bind.
 * bind resolves each child by id in order and either constructs the holder or throws a
 * NullPointerException naming the first id not found.
 */
package ralleren.ivo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ralleren.ivo.R;

public final class DialogAffiliateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final RadioGroup rgDfsFontSelection;

  @NonNull
  public final View topSeparator;

  private DialogAffiliateBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnSave,
      @NonNull TextView dialogTitle, @NonNull RadioGroup rgDfsFontSelection,
      @NonNull View topSeparator) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.dialogTitle = dialogTitle;
    this.rgDfsFontSelection = rgDfsFontSelection;
    this.topSeparator = topSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAffiliateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAffiliateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so bind receives the dialog's own root rather than the parent;
    // the parent only shapes the layout params here.
    View root = inflater.inflate(R.layout.dialog_affiliate, parent, false);
    // A true attachToParent requires a non-null parent, which then gets the root as its last
    // child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAffiliateBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.rg_dfs_fontSelection;
      RadioGroup rgDfsFontSelection = ViewBindings.findChildViewById(rootView, id);
      if (rgDfsFontSelection == null) {
        break missingId;
      }

      id = R.id.top_separator;
      // Typed as plain View, so a view of any class with this id satisfies the lookup.
      View topSeparator = ViewBindings.findChildViewById(rootView, id);
      if (topSeparator == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout, or a
      // ClassCastException is thrown after every lookup has passed.
      return new DialogAffiliateBinding((ConstraintLayout) rootView, btnCancel, btnSave,
          dialogTitle, rgDfsFontSelection, topSeparator);
    }
    // id still holds the lookup that broke. For example, when btn_cancel is found but btn_save is
    // not, id is R.id.btn_save and the message names that id, while the three later lookups are
    // skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
