/*
 * JUnit tests for the Predef helpers: memoizers that compare keys by equality or by reference, the
 * @Memoize annotation, reference wrappers, exception interception, repeated trials, safe casts,
 * call-site macros, blocking execution on a scheduler, padding and implicit-based type logic.
 * Holder carries the class-level annotations together and is the fixture for the annotation and
 * Thiz checks. Each test builds its own state, so they can run in any order.
 */
package norveza.util

import java.util.concurrent.Executors

import org.junit.Assert._
import org.junit.Test

import norveza.util.Predef._

@allowsExtension @extension @GenerateGlobals @CreateImportTrait
class Holder extends NoNew[Holder] {
  /**
   * Counts how often the square body actually runs, so tests can tell cached calls from real ones.
   */
  var calls = 0
  @Memoize def square(x: Int): Int = { calls += 1; x * x }
  /**
   * me calls thiz with no argument, and callSiteMacros asserts that the resolved value is the
   * receiver itself.
   */
  def thiz(implicit t: Thiz[Holder]): Holder = t.thiz
  def me: Holder = thiz
}

class PredefTest {
  @Test def memoizeCallsOncePerArgument(): Unit = {
    var calls = 0
    // The "null" key returns null, and its second call adds no run, so a null result is cached
    // too; two distinct keys leave calls at 2.
    val f = memoize { (x: String) => calls += 1; if (x == "null") null else x + "!" }
    assertEquals("a!", f("a")); assertEquals("a!", f("a"))
    assertNull(f("null")); assertNull(f("null"))
    assertEquals(2, calls)
  }

  @Test def memoizeKindsCompareKeysTheirOwnWay(): Unit = {
    var calls = 0
    val byRef = memoizeReferenceBasedKey { (x: String) => calls += 1; x }
    // Two separate but equal strings: the reference-keyed memo runs twice (calls 2), while the
    // equality-keyed weak memo runs once for both (calls 3).
    byRef(new String("k")); byRef(new String("k"))
    assertEquals(2, calls)
    val byEquality = memoizeWeakKey { (x: String) => calls += 1; x }
    byEquality(new String("k")); byEquality(new String("k"))
    assertEquals(3, calls)
  }

  @Test def memoizeAnnotationRunsBodyOncePerArgument(): Unit = {
    val h = new Holder
    // square(3) twice, then square(4): the body runs only for 3 and 4, so calls is 2.
    assertEquals(9, h.square(3)); assertEquals(9, h.square(3)); assertEquals(16, h.square(4))
    assertEquals(2, h.calls)
  }

  @Test def refBasedComparesByReference(): Unit = {
    val (s, t) = (new String("x"), new String("x"))
    assertNotEquals(RefBased(s), RefBased(t))
    assertEquals(RefBased(s), RefBased(s))
    // The hash comes from object identity, not from the String's content.
    assertEquals(System.identityHashCode(s), RefBased(s).hashCode)
  }

  @Test def refBasedExtractorGivesWrappedReference(): Unit = {
    val s = new String("x")
    RefBased(s) match { case RefBased(in) => assertTrue(in eq s) }
  }

  @Test def weakReferences(): Unit = {
    val x = new Object
    assertSame(x, Weak(x).get)
    var ran = false
    val f = () => ran = true
    // The local f still holds the function strongly, so the WeakF can apply it here.
    new WeakF(f)()
    assertTrue(ran)
  }

  @Test def interceptReturnsMatchingThrowable(): Unit = {
    val e = new IllegalArgumentException("bad")
    assertSame(e, intercept[RuntimeException](throw e))
    // A block that throws nothing makes intercept throw NothingToIntercept; a throwable of another
    // type passes through unchanged.
    intercept[NothingToIntercept](intercept[RuntimeException](()))
    intercept[IllegalStateException](intercept[IllegalArgumentException](throw new IllegalStateException))
  }

  @Test def testNTimesRunsAndReportsFailedTrial(): Unit = {
    var runs = 0
    testNTimes(4)(runs += 1)
    assertEquals(4, runs)
    val cause = new RuntimeException
    // runs is 4 going in, so trials set it to 5, 6 and 7; the third trial throws, and the wrapper
    // names it and keeps cause.
    val e = intercept[Exception](testNTimes(5) { runs += 1; if (runs == 7) throw cause })
    assertEquals("failed at the 3th trial!", e.getMessage)
    assertSame(cause, e.getCause)
  }

  @Test def safeCastAndListMinus(): Unit = {
    assertEquals(Some("s"), ("s": Any).asInstanceOfOption[String])
    assertEquals(None, (1: Any).asInstanceOfOption[String])
    assertEquals(List(1, 3), List(1, 2, 3, 2) - 2)
  }

  @Test def callSiteMacros(): Unit = {
    val h = new Holder
    assertSame(h, h.me)
    // The location values are taken on the next line, hence here + 1.
    val here = new Throwable().getStackTrace()(0).getLineNumber
    val (loc, generated) = (implicitly[SourceLocation], generateSourceLocation)
    assertEquals("PredefTest.scala", loc.getFileName)
    assertEquals(here + 1, loc.getLine)
    assertEquals(s"PredefTest.scala:${here + 1}", generated.toString)
  }

  @Test def runInAndBlockUsesSchedulerThread(): Unit = {
    val pool = Executors.newSingleThreadExecutor()
    // Each task goes to the pool's single thread; the test expects runInAndBlock to return that
    // thread's result and rethrow the block's exception in the caller.
    val scheduler = (f: () => Unit) => { pool.execute(() => f()); () }
    try {
      assertNotEquals(Thread.currentThread, runInAndBlock(scheduler)(Thread.currentThread))
      val cause = new IllegalStateException
      assertSame(cause, intercept[IllegalStateException](runInAndBlock(scheduler)(throw cause)))
    } finally pool.shutdown()
  }

  @Test def padding(): Unit = {
    assertEquals("...", '.' ** 3)
    // Widths pair with strings: "ab" pads to "ab.." at width 4, while "abcdef" exceeds width 3 and
    // stays whole.
    assertEquals("ab..abcdef", filledString('.', List(4, 3), List("ab", "abcdef")))
  }

  @Test def typeLevelLogic(): Unit = {
    trait A; trait B
    // A || B resolves with either implicit in scope, A && B needs both, and Not[A] resolves where
    // no A is visible.
    locally { implicit val a: A = null; implicitly[A || B] }
    locally { implicit val b: B = null; implicitly[A || B] }
    locally { implicit val a: A = null; implicit val b: B = null; implicitly[A && B] }
    implicitly[Not[A]]
  }
}
