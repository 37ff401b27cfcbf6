// Stand-in for Firebase Realtime Database (not served): why a write was refused.
package com.google.firebase.database

class DatabaseException(message: String) : RuntimeException(message)
