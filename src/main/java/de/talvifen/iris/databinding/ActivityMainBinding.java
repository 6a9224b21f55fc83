/*
 * Holds direct references to the views of the activity_main layout, so callers reach the bars,
 * buttons, labels, camera preview and screen containers without looking them up by id again. Both
 * inflate overloads build the view tree from the layout resource and pass its root to bind. bind
 * looks up each required view below that root in a fixed order and calls the private constructor
 * only when all of them are found. If any view is absent it throws a NullPointerException naming
 * that id, so a partly filled binding is never returned. An instance keeps no state beyond these
 * final references.
 */
package de.talvifen.iris.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.talvifen.iris.R;
import de.talvifen.iris.doc.CornerView;

/**
 * A binding never changes: every reference is final and assigned once in the constructor, so a
 * layout inflated again needs a new instance from inflate or bind.
 */
@SuppressWarnings("all")
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and returned by getRoot with the narrower
   * ConstraintLayout type instead of plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Views are exposed as public fields rather than getters; each one matched its id below rootView
   * in bind, so none is null on a constructed instance.
   */
  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final ImageButton btnAboutBack;

  @NonNull
  public final Button btnDocAccept;

  @NonNull
  public final Button btnDocCancel;

  @NonNull
  public final Button btnDocDone;

  @NonNull
  public final Button btnDocRetake;

  @NonNull
  public final ImageButton btnFlash;

  @NonNull
  public final ImageButton btnInstall;

  @NonNull
  public final Button btnInstallLater;

  @NonNull
  public final Button btnKioskRelease;

  @NonNull
  public final Button btnPowerOff;

  @NonNull
  public final ImageButton btnRestartUpdate;

  @NonNull
  public final ImageButton btnTakePicture;

  @NonNull
  public final ImageButton btnUpdate;

  @NonNull
  public final Button btnWide;

  @NonNull
  public final CheckBox chkDocColor;

  @NonNull
  public final Spinner cmbResolution;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final CornerView cornerView;

  @NonNull
  public final LinearLayout docBar;

  @NonNull
  public final ImageView imgSent;

  @NonNull
  public final ImageView imgStatus;

  @NonNull
  public final TextView lblAboutCameras;

  @NonNull
  public final TextView lblAboutConn;

  @NonNull
  public final TextView lblAboutUpdate;

  @NonNull
  public final TextView lblInfo;

  @NonNull
  public final TextView lblMode;

  @NonNull
  public final TextView lblProgName;

  @NonNull
  public final TextView lblStatus;

  @NonNull
  public final TextView lblVersion;

  @NonNull
  public final PreviewView preview;

  @NonNull
  public final FrameLayout previewControls;

  @NonNull
  public final ScrollView screenAbout;

  @NonNull
  public final LinearLayout screenDoc;

  @NonNull
  public final LinearLayout screenError;

  @NonNull
  public final LinearLayout screenInstall;

  @NonNull
  public final LinearLayout screenLoading;

  @NonNull
  public final ProgressBar spinProg;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Private, so the only instances are the ones bind creates after checking every argument. Many
   * parameters share a type, so a swapped argument in the call from bind would still compile; the
   * order there must match this list exactly.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull ImageButton btnAboutBack,
      @NonNull Button btnDocAccept, @NonNull Button btnDocCancel, @NonNull Button btnDocDone,
      @NonNull Button btnDocRetake, @NonNull ImageButton btnFlash, @NonNull ImageButton btnInstall,
      @NonNull Button btnInstallLater, @NonNull Button btnKioskRelease,
      @NonNull Button btnPowerOff, @NonNull ImageButton btnRestartUpdate,
      @NonNull ImageButton btnTakePicture, @NonNull ImageButton btnUpdate, @NonNull Button btnWide,
      @NonNull CheckBox chkDocColor, @NonNull Spinner cmbResolution, @NonNull FrameLayout content,
      @NonNull CornerView cornerView, @NonNull LinearLayout docBar, @NonNull ImageView imgSent,
      @NonNull ImageView imgStatus, @NonNull TextView lblAboutCameras,
      @NonNull TextView lblAboutConn, @NonNull TextView lblAboutUpdate, @NonNull TextView lblInfo,
      @NonNull TextView lblMode, @NonNull TextView lblProgName, @NonNull TextView lblStatus,
      @NonNull TextView lblVersion, @NonNull PreviewView preview,
      @NonNull FrameLayout previewControls, @NonNull ScrollView screenAbout,
      @NonNull LinearLayout screenDoc, @NonNull LinearLayout screenError,
      @NonNull LinearLayout screenInstall, @NonNull LinearLayout screenLoading,
      @NonNull ProgressBar spinProg, @NonNull LinearLayout topBar) {
    // Plain field copies; no view is read or changed here.
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAboutBack = btnAboutBack;
    this.btnDocAccept = btnDocAccept;
    this.btnDocCancel = btnDocCancel;
    this.btnDocDone = btnDocDone;
    this.btnDocRetake = btnDocRetake;
    this.btnFlash = btnFlash;
    this.btnInstall = btnInstall;
    this.btnInstallLater = btnInstallLater;
    this.btnKioskRelease = btnKioskRelease;
    this.btnPowerOff = btnPowerOff;
    this.btnRestartUpdate = btnRestartUpdate;
    this.btnTakePicture = btnTakePicture;
    this.btnUpdate = btnUpdate;
    this.btnWide = btnWide;
    this.chkDocColor = chkDocColor;
    this.cmbResolution = cmbResolution;
    this.content = content;
    this.cornerView = cornerView;
    this.docBar = docBar;
    this.imgSent = imgSent;
    this.imgStatus = imgStatus;
    this.lblAboutCameras = lblAboutCameras;
    this.lblAboutConn = lblAboutConn;
    this.lblAboutUpdate = lblAboutUpdate;
    this.lblInfo = lblInfo;
    this.lblMode = lblMode;
    this.lblProgName = lblProgName;
    this.lblStatus = lblStatus;
    this.lblVersion = lblVersion;
    this.preview = preview;
    this.previewControls = previewControls;
    this.screenAbout = screenAbout;
    this.screenDoc = screenDoc;
    this.screenError = screenError;
    this.screenInstall = screenInstall;
    this.screenLoading = screenLoading;
    this.spinProg = spinProg;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root view that was passed to bind, already cast to ConstraintLayout when
    // the binding was built.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container until some code
    // adds it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching: the inflater still uses parent to build the
    // root's layout params, and it returns the layout root rather than parent, which is the view
    // bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null. The root is added before binding, so
    // if a view is missing, the exception is thrown while the root is already attached.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so freshly inflated layouts get the same view checks as
    // trees passed straight to bind.
    return bind(root);
  }

  /**
   * Also accepts a tree that was inflated elsewhere. The root itself must be a ConstraintLayout,
   * otherwise the cast at construction throws ClassCastException even after every lookup has
   * succeeded.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this labeled block with id still set to the view that failed.
    // The success path returns from inside the block, so the code after it runs only on failure.
    // Lookups run in this order, so when several views are missing only the first one is reported.
    missingId: {
      id = R.id.bottomBar;
      // findChildViewById searches the views below rootView, so nested views are found as well as
      // direct children.
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnAboutBack;
      ImageButton btnAboutBack = ViewBindings.findChildViewById(rootView, id);
      if (btnAboutBack == null) {
        break missingId;
      }

      id = R.id.btnDocAccept;
      Button btnDocAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnDocAccept == null) {
        break missingId;
      }

      id = R.id.btnDocCancel;
      Button btnDocCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDocCancel == null) {
        break missingId;
      }

      id = R.id.btnDocDone;
      Button btnDocDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDocDone == null) {
        break missingId;
      }

      id = R.id.btnDocRetake;
      Button btnDocRetake = ViewBindings.findChildViewById(rootView, id);
      if (btnDocRetake == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      ImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnInstall;
      ImageButton btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.btnInstallLater;
      Button btnInstallLater = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallLater == null) {
        break missingId;
      }

      id = R.id.btnKioskRelease;
      Button btnKioskRelease = ViewBindings.findChildViewById(rootView, id);
      if (btnKioskRelease == null) {
        break missingId;
      }

      id = R.id.btnPowerOff;
      Button btnPowerOff = ViewBindings.findChildViewById(rootView, id);
      if (btnPowerOff == null) {
        break missingId;
      }

      id = R.id.btnRestartUpdate;
      ImageButton btnRestartUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnRestartUpdate == null) {
        break missingId;
      }

      id = R.id.btnTakePicture;
      ImageButton btnTakePicture = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePicture == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      ImageButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btnWide;
      Button btnWide = ViewBindings.findChildViewById(rootView, id);
      if (btnWide == null) {
        break missingId;
      }

      id = R.id.chkDocColor;
      CheckBox chkDocColor = ViewBindings.findChildViewById(rootView, id);
      if (chkDocColor == null) {
        break missingId;
      }

      id = R.id.cmbResolution;
      Spinner cmbResolution = ViewBindings.findChildViewById(rootView, id);
      if (cmbResolution == null) {
        break missingId;
      }

      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.cornerView;
      // Assigning to a CornerView local checks the found view's class. A different class under
      // this id fails here with ClassCastException, not through the missing-id path.
      CornerView cornerView = ViewBindings.findChildViewById(rootView, id);
      if (cornerView == null) {
        break missingId;
      }

      id = R.id.docBar;
      LinearLayout docBar = ViewBindings.findChildViewById(rootView, id);
      if (docBar == null) {
        break missingId;
      }

      id = R.id.imgSent;
      ImageView imgSent = ViewBindings.findChildViewById(rootView, id);
      if (imgSent == null) {
        break missingId;
      }

      id = R.id.imgStatus;
      ImageView imgStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgStatus == null) {
        break missingId;
      }

      id = R.id.lblAboutCameras;
      TextView lblAboutCameras = ViewBindings.findChildViewById(rootView, id);
      if (lblAboutCameras == null) {
        break missingId;
      }

      id = R.id.lblAboutConn;
      TextView lblAboutConn = ViewBindings.findChildViewById(rootView, id);
      if (lblAboutConn == null) {
        break missingId;
      }

      id = R.id.lblAboutUpdate;
      TextView lblAboutUpdate = ViewBindings.findChildViewById(rootView, id);
      if (lblAboutUpdate == null) {
        break missingId;
      }

      id = R.id.lblInfo;
      TextView lblInfo = ViewBindings.findChildViewById(rootView, id);
      if (lblInfo == null) {
        break missingId;
      }

      id = R.id.lblMode;
      TextView lblMode = ViewBindings.findChildViewById(rootView, id);
      if (lblMode == null) {
        break missingId;
      }

      id = R.id.lblProgName;
      TextView lblProgName = ViewBindings.findChildViewById(rootView, id);
      if (lblProgName == null) {
        break missingId;
      }

      id = R.id.lblStatus;
      TextView lblStatus = ViewBindings.findChildViewById(rootView, id);
      if (lblStatus == null) {
        break missingId;
      }

      id = R.id.lblVersion;
      TextView lblVersion = ViewBindings.findChildViewById(rootView, id);
      if (lblVersion == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewControls;
      FrameLayout previewControls = ViewBindings.findChildViewById(rootView, id);
      if (previewControls == null) {
        break missingId;
      }

      id = R.id.screenAbout;
      ScrollView screenAbout = ViewBindings.findChildViewById(rootView, id);
      if (screenAbout == null) {
        break missingId;
      }

      id = R.id.screenDoc;
      LinearLayout screenDoc = ViewBindings.findChildViewById(rootView, id);
      if (screenDoc == null) {
        break missingId;
      }

      id = R.id.screenError;
      LinearLayout screenError = ViewBindings.findChildViewById(rootView, id);
      if (screenError == null) {
        break missingId;
      }

      id = R.id.screenInstall;
      LinearLayout screenInstall = ViewBindings.findChildViewById(rootView, id);
      if (screenInstall == null) {
        break missingId;
      }

      id = R.id.screenLoading;
      LinearLayout screenLoading = ViewBindings.findChildViewById(rootView, id);
      if (screenLoading == null) {
        break missingId;
      }

      id = R.id.spinProg;
      ProgressBar spinProg = ViewBindings.findChildViewById(rootView, id);
      if (spinProg == null) {
        break missingId;
      }

      // Last check: reaching the return below means all 39 views were found.
      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // rootView is cast only here, after every lookup, and the arguments follow the constructor's
      // parameter order one for one.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomBar, btnAboutBack,
          btnDocAccept, btnDocCancel, btnDocDone, btnDocRetake, btnFlash, btnInstall,
          btnInstallLater, btnKioskRelease, btnPowerOff, btnRestartUpdate, btnTakePicture,
          btnUpdate, btnWide, chkDocColor, cmbResolution, content, cornerView, docBar, imgSent,
          imgStatus, lblAboutCameras, lblAboutConn, lblAboutUpdate, lblInfo, lblMode, lblProgName,
          lblStatus, lblVersion, preview, previewControls, screenAbout, screenDoc, screenError,
          screenInstall, screenLoading, spinProg, topBar);
    }
    // Turns the failing numeric id into its resource name in package:type/entry form, so a missing
    // top bar would be reported with a name ending in id/topBar. This String can share its name
    // with the block label because labels and variables use separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a plain NullPointerException, not a layout-specific exception type, whenever the
    // layout lacks a required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
