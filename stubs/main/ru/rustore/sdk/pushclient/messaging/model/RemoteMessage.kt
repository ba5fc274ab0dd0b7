// Stand-in for RuStore's push SDK, which no registry here serves (see README).
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(val data: Map<String, String>)
