package com.dordator.americandogs.community

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.dordator.americandogs.AppTest
import org.json.JSONObject
import org.junit.Test

class DbgShotTest : AppTest() {
    private fun shot(name: String) {
        compose.waitForIdle()
        val v = compose.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        java.io.File("/tmp/dbg/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun shots() {
        val zip = (10000 + kotlin.random.Random.nextInt(89999)).toString()
        val ann = newUser("Ann", zip); val ben = newUser("Ben", zip)
        call("POST", "/owner/dogs", token(ann), JSONObject().put("name", "Rex"))
        val dog = JSONObject(call("POST", "/owner/dogs", token(ben), JSONObject().put("name", "Bolt"))).getString("id")
        call("POST", "/community/lost-dogs", token(ben), JSONObject().put("dogId", dog).put("description", "Ran off at dusk near the park"))
        call("POST", "/friends/invite", token(ben), JSONObject().put("emailOrPhone", ann.email))
        signIn(ann); clickText("Community"); waitForText("Ben"); shot("neighbors")
        clickText("Lost dogs"); waitForText("Posted by Ben"); shot("lost")
        clickText("Report a lost dog"); waitForText("Post alert"); shot("reportlost")
        clickText("Cancel")
        compose.onAllNodesWithContentDescription("More options").onLast().performClick(); compose.waitForIdle()
        clickText("Add friends"); waitForText("Ben"); shot("friends")
    }
}
