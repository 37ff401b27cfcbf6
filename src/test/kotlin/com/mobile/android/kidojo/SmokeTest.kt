package com.mobile.android.kidojo

import com.mobile.android.kidojo.activities.AuthenticationChooserActivity
import com.mobile.android.kidojo.activities.HomeActivity
import com.mobile.android.kidojo.activities.TeacherHomeActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class SmokeTest : AppTest() {
    @Test
    fun startRoutes() {
        assertTrue(next(launch()) is AuthenticationChooserActivity)
        signIn(TEACHER)
        assertTrue(next(launch()) is TeacherHomeActivity)
        signIn(PARENT)
        assertTrue(next(launch()) is HomeActivity)
    }
}
