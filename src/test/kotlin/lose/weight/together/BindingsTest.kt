/*
 * Checks the generated view-binding classes through reflection. inflate must fill every instance
 * field. bind, given a layout with one bound view removed, must throw a NullPointerException whose
 * message ends with that view's full resource name. Each entry in bindings pairs a binding class
 * with its layout and the id to remove.
 */
package lose.weight.together

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import lose.weight.together.databinding.EatAppWidgetBinding
import lose.weight.together.databinding.FastingSmallWidgetBinding
import lose.weight.together.databinding.LitelyAppFastingWaterHalfWidgetBinding
import lose.weight.together.databinding.LitelyAppWidgetBinding
import lose.weight.together.databinding.WaterSmallWidgetBinding
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /** Each binding with its layout and one of the ids it binds. */
    private val bindings = listOf(
        Triple(EatAppWidgetBinding::class.java, R.layout.eat_app_widget, R.id.tv_welcome),
        Triple(FastingSmallWidgetBinding::class.java, R.layout.fasting_small_widget, R.id.cm_fasting_time_small),
        Triple(LitelyAppFastingWaterHalfWidgetBinding::class.java, R.layout.litely_app_fasting_water_half_widget, R.id.img_water_pb),
        Triple(LitelyAppWidgetBinding::class.java, R.layout.litely_app_widget, R.id.tv_state),
        Triple(WaterSmallWidgetBinding::class.java, R.layout.water_small_widget, R.id.tv_water_small_cup),
    )
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun inflateFindsEveryView() {
        for ((binding, _, _) in bindings) {
            // inflate is static, so it is invoked with a null receiver.
            val bound = binding.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
            // The instance fields are the bound views; static members are filtered out.
            val fields = binding.fields.filter { !Modifier.isStatic(it.modifiers) }
            // Guards against a binding with no fields passing the loop below without checking
            // anything.
            assertTrue(fields.isNotEmpty())
            fields.forEach { assertNotNull("${binding.simpleName}.${it.name}", it.get(bound)) }
        }
    }

    @Test
    fun bindNamesTheMissingView() {
        for ((binding, layout, id) in bindings) {
            val root = inflater.inflate(layout, null)
            // The view is taken out of its parent so that bind cannot find it.
            val missing = root.findViewById<View>(id)!!
            (missing.parent as ViewGroup).removeView(missing)
            try {
                binding.getMethod("bind", View::class.java).invoke(null, root)
                fail("${binding.simpleName} bound without ${missing.id}")
            } catch (e: InvocationTargetException) {
                // Reflection wraps what bind throws in InvocationTargetException, so
                // targetException is the real exception; getResourceName returns the full
                // "package:id/name" form.
                val name = RuntimeEnvironment.getApplication().resources.getResourceName(id)
                assertSame(NullPointerException::class.java, e.targetException.javaClass)
                assertTrue(e.targetException.message, e.targetException.message!!.endsWith(name))
            }
        }
    }
}
