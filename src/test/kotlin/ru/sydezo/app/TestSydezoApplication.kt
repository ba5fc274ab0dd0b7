/*
 * Clears the FirebaseApp instances still held in the JVM before the inherited start, so the
 * default app can be made again.
 */
package ru.sydezo.app

import com.google.firebase.FirebaseApp

/**
 * Robolectric runs this in place of SydezoApplication: each test starts the app anew in one JVM, where
 * the FirebaseApp that the last test's start made is still held.
 */
class TestSydezoApplication : SydezoApplication() {
    override fun onCreate() {
        FirebaseApp.clearInstancesForTest()
        super.onCreate()
    }
}
