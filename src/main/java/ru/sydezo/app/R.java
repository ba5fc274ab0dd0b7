package ru.sydezo.app;

public final class R {
   private R() {
   }

   public static final class color {
      public static int background;
      public static int ic_launcher_background;
      public static int splash_background;
      public static int text_on_background;

      static {
         background = 2131034141;
         ic_launcher_background = 2131034220;
         splash_background = 2131034712;
         text_on_background = 2131034722;
      }

      private color() {
      }
   }

   public static final class drawable {
      public static int ic_launcher_foreground;

      static {
         ic_launcher_foreground = 2131165315;
      }

      private drawable() {
      }
   }

   public static final class id {
      public static int errorContainer;
      public static int errorMessage;
      public static int retryButton;
      public static int swipeRefresh;
      public static int webView;

      static {
         errorContainer = 2131230885;
         errorMessage = 2131230886;
         retryButton = 2131231037;
         swipeRefresh = 2131231101;
         webView = 2131231164;
      }

      private id() {
      }
   }

   public static final class layout {
      public static int activity_main;

      static {
         activity_main = 2131427356;
      }

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher;
      public static int ic_launcher_round;

      static {
         ic_launcher = 2131492864;
         ic_launcher_round = 2131492865;
      }

      private mipmap() {
      }
   }

   public static final class string {
      public static int app_name;
      public static int download_channel_name;
      public static int download_failed;
      public static int download_finished;
      public static int download_saved;
      public static int download_started;
      public static int error_no_connection;
      public static int error_vpn_hint;
      public static int push_channel_name;
      public static int retry;

      static {
         app_name = 2131689500;
         download_channel_name = 2131689543;
         download_failed = 2131689544;
         download_finished = 2131689545;
         download_saved = 2131689546;
         download_started = 2131689547;
         error_no_connection = 2131689549;
         error_vpn_hint = 2131689550;
         push_channel_name = 2131689644;
         retry = 2131689650;
      }

      private string() {
      }
   }

   public static final class style {
      public static int Theme_Sydezo;
      public static int Theme_Sydezo_Starting;

      static {
         Theme_Sydezo = 2131755624;
         Theme_Sydezo_Starting = 2131755625;
      }

      private style() {
      }
   }

   public static final class xml {
      public static int backup_rules;
      public static int data_extraction_rules;
      public static int file_paths;

      static {
         backup_rules = 2131886080;
         data_extraction_rules = 2131886081;
         file_paths = 2131886082;
      }

      private xml() {
      }
   }
}
