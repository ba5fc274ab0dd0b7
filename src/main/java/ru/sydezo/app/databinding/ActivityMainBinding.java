/*
 * Turns the activity_main layout into an object with typed fields for its root and five child
 * views. Both inflate overloads end in bind, which looks each child up by id in a fixed order and
 * returns a binding only when all five are found. If any is absent, bind throws an exception
 * naming the first missing id.
 */
package ru.sydezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.sydezo.app.R;

public final class ActivityMainBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;
   @NonNull
   public final LinearLayout errorContainer;
   @NonNull
   public final TextView errorMessage;
   @NonNull
   public final Button retryButton;
   @NonNull
   public final SwipeRefreshLayout swipeRefresh;
   @NonNull
   public final WebView webView;

   private ActivityMainBinding(
         @NonNull FrameLayout rootView,
         @NonNull LinearLayout errorContainer,
         @NonNull TextView errorMessage,
         @NonNull Button retryButton,
         @NonNull SwipeRefreshLayout swipeRefresh,
         @NonNull WebView webView
   ) {
      this.rootView = rootView;
      this.errorContainer = errorContainer;
      this.errorMessage = errorMessage;
      this.retryButton = retryButton;
      this.swipeRefresh = swipeRefresh;
      this.webView = webView;
   }

   @NonNull
   @Override
   public FrameLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
      // Delegates with no parent and no attaching, so the view is only inflated and bound.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflation never attaches here; attaching is done below, and only when asked, so
      // attachToParent true needs a non-null parent.
      View view = inflater.inflate(R.layout.activity_main, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }

      return bind(view);
   }

   @NonNull
   public static ActivityMainBinding bind(@NonNull View rootView) {
      // The id variable always holds the id being looked up, so on failure it names the first view
      // not found. For example, if retryButton is absent, id is R.id.retryButton when control
      // falls through to the throw.
      int id = R.id.errorContainer;
      LinearLayout errorContainer = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
      if (errorContainer != null) {
         id = R.id.errorMessage;
         TextView errorMessage = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (errorMessage != null) {
            id = R.id.retryButton;
            Button retryButton = (Button)ViewBindings.findChildViewById(rootView, id);
            if (retryButton != null) {
               id = R.id.swipeRefresh;
               SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)ViewBindings.findChildViewById(rootView, id);
               if (swipeRefresh != null) {
                  id = R.id.webView;
                  WebView webView = (WebView)ViewBindings.findChildViewById(rootView, id);
                  if (webView != null) {
                     // The cast assumes the layout's root view is a FrameLayout.
                     return new ActivityMainBinding((FrameLayout)rootView, errorContainer, errorMessage, retryButton, swipeRefresh, webView);
                  }
               }
            }
         }
      }

      // getResourceName yields the full resource name of the missing id for the message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
