package ru.rustore.sdk.pushclient;

public final class R {
   private R() {
   }

   public static final class color {
      public static int push_client_alert_dialog_button;

      static {
         push_client_alert_dialog_button = 2131034704;
      }

      private color() {
      }
   }

   public static final class drawable {
      public static int vkpns_default_notification_icon;

      static {
         vkpns_default_notification_icon = 2131165370;
      }

      private drawable() {
      }
   }

   public static final class string {
      public static int push_client_common_cancel;
      public static int push_client_common_close;
      public static int push_client_common_not_now;
      public static int push_client_common_ok;
      public static int push_client_default_open_error;
      public static int ru_store_push_client_background_work_unavailable_button;
      public static int ru_store_push_client_background_work_unavailable_text;
      public static int ru_store_push_client_background_work_unavailable_title;
      public static int ru_store_push_client_not_installed_button;
      public static int ru_store_push_client_not_installed_text;
      public static int ru_store_push_client_not_installed_title;
      public static int ru_store_push_client_outdated_button;
      public static int ru_store_push_client_outdated_text;
      public static int ru_store_push_client_outdated_title;
      public static int ru_store_push_client_unknown_feature_text;
      public static int ru_store_push_client_unknown_feature_title;
      public static int ru_store_push_client_user_unauthorized_button;
      public static int ru_store_push_client_user_unauthorized_text;
      public static int ru_store_push_client_user_unauthorized_title;
      public static int vkpns_default_notification_channel_name;

      static {
         push_client_common_cancel = 2131689645;
         push_client_common_close = 2131689646;
         push_client_common_not_now = 2131689647;
         push_client_common_ok = 2131689648;
         push_client_default_open_error = 2131689649;
         ru_store_push_client_background_work_unavailable_button = 2131689651;
         ru_store_push_client_background_work_unavailable_text = 2131689652;
         ru_store_push_client_background_work_unavailable_title = 2131689653;
         ru_store_push_client_not_installed_button = 2131689654;
         ru_store_push_client_not_installed_text = 2131689655;
         ru_store_push_client_not_installed_title = 2131689656;
         ru_store_push_client_outdated_button = 2131689657;
         ru_store_push_client_outdated_text = 2131689658;
         ru_store_push_client_outdated_title = 2131689659;
         ru_store_push_client_unknown_feature_text = 2131689660;
         ru_store_push_client_unknown_feature_title = 2131689661;
         ru_store_push_client_user_unauthorized_button = 2131689662;
         ru_store_push_client_user_unauthorized_text = 2131689663;
         ru_store_push_client_user_unauthorized_title = 2131689664;
         vkpns_default_notification_channel_name = 2131689667;
      }

      private string() {
      }
   }

   public static final class style {
      public static int Theme_PushClient_Transparent = 2131755620;

      private style() {
      }
   }
}
