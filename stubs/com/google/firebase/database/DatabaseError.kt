// Stand-in for Firebase Realtime Database (not served): why a read or write failed.
package com.google.firebase.database

class DatabaseError
