package lose.weight.together

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun androidCreatesMyApplication() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
    }
}
