/*
 * Tests reflective access: an instance is built by class name through a private constructor,
 * private and inherited fields are read and written and private methods are called through
 * useReflection, object members are reached by name, and failed lookups report specific messages.
 */
package norveza.util

import org.junit.Assert._
import org.junit.Test

import norveza.util.Predef.intercept
import norveza.util.ReflectionUtil._

class Base { private var inherited = "base" }
class Secret private (n: Int) extends Base {
  private var hidden = n
  private def times(x: Int): Int = x * hidden
  def twice(x: Int): Int = 2 * x
  def twice(x: String): String = x + x
}

object Statics {
  var counter = 1
  def inc(by: Int): Int = counter + by
}

class ReflectionUtilTest {
  /**
   * Secret's constructor is private, so it is created by name; hidden starts at 3.
   */
  private val secret = callNew("norveza.util.Secret")(3)

  @Test def callNewAndInstanceMembers(): Unit = {
    val r = secret.useReflection
    // times multiplies by hidden: 4 * 3 = 12.
    assertEquals(12, r.times(4))
    r.hidden = 5
    assertEquals(5, r.hidden)
    assertEquals("base", r.inherited)
    r.inherited = "set"
    assertEquals("set", r.inherited)
  }

  @Test def staticMembers(): Unit = {
    // inc(2) reads counter before the update: 1 + 2 = 3. Reads and writes use the module class
    // name ending in $.
    assertEquals(3, callStatic("norveza.util.Statics")("inc")(2))
    updateStatic("norveza.util.Statics$")("counter")(7)
    assertEquals(7, selectStatic("norveza.util.Statics$")("counter"))
    assertEquals(7, Statics.counter)
  }

  @Test def lookupErrors(): Unit = {
    def message(expr: => Any) = intercept[Exception](expr).getMessage
    assertEquals("No method for norveza.util.Secret.missing with 0 args", message(secret.useReflection.missing()))
    // twice has both an Int and a String overload with one parameter, so a lookup by name and
    // count is ambiguous.
    assertEquals("Found multiple methods for norveza.util.Secret.twice with 1 args", message(secret.useReflection.twice(1)))
    assertEquals("No field found: norveza.util.Secret.missing", message(secret.useReflection.missing))
    assertEquals("Couldn't get constructor: class norveza.util.Secret args: 2", message(callNew("norveza.util.Secret")(1, 2)))
  }
}
