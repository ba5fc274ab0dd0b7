package ru.sydezo.app;

public final class BuildConfig {
   public static final String APPLICATION_ID = "ru.sydezo.app";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
   public static final String FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID";
   public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
   public static final String FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID";
   public static final String RUSTORE_PROJECT_ID = "";
   public static final int VERSION_CODE = 4;
   public static final String VERSION_NAME = "1.0.2";
}
