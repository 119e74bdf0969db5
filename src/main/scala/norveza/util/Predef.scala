package norveza.util

import java.lang.ref.WeakReference
import java.util
import java.util.concurrent.CountDownLatch

import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}

object Predef {

  type Weak[A] = WeakReference[A]
  object Weak {
    def apply[T <: AnyRef](x: T) = new WeakReference(x)
  }

  /** a wrapper class to make any reference type hashable (by its reference)
    */
  class RefBased(val x: AnyRef) {
    override def hashCode() = {
      System.identityHashCode(x)
    }
    override def equals(that: Any) = {
      that match {
        case that: RefBased => x eq that.x
        case _ => false
      }
    }
  }
  object RefBased {
    def apply(x: AnyRef) = new RefBased(x)
    def unapply(x: AnyRef): Option[AnyRef] = x match {
      case x: RefBased => Some(x.x)
      case _ => None
    }
  }

  def runGC() {
    System.gc()
    Thread.sleep(10)
    System.gc()
  }

  /**
   * Memoize caches return values for every parameter. This means if the function f is called with a parameter
   * that was used before, then the result is taken from a cache. Warning: A cache remembers every parameter, so take
   * care if you have many different parameters (an unlimited amount) that not the whole memory gets wasted
   */
  def memoize[A,B](fun: A => B): A => B = {
    val map = new util.HashMap[A, B]
    return { (x: A) =>
      // The lock is held while fun runs, so calls on different threads run one at a time.
      // containsKey is used so that null results are cached as well.
      map.synchronized {
        if (map.containsKey(x)) {
          map.get(x)
        } else {
          val result = fun(x)
          map.put(x, result)
          result
        }
      }
    }
  }
  /**
   * like memoize, but works weak (=> not preventing the key from being collected)
   * Note: uses equality of the parameter, so use case classes. if you want to use just reference equality, use
   * memoizeReferenceBasedKey
   */
  def memoizeWeakKey[A,B](fun: A => B): A => B = {
    // Values are held strongly, so a value that refers to its own key keeps that key from being
    // collected.
    val map = new util.WeakHashMap[A, B]
    return { (x: A) =>
      map.synchronized {
        if (map.containsKey(x)) {
          map.get(x)
        } else {
          val result = fun(x)
          map.put(x, result)
          result
        }
      }
    }
  }

  /**
   * like memoize, but uses reference equality
   */
  def memoizeReferenceBasedKey[A,B](fun: A => B): A => B = {
    val map = new util.IdentityHashMap[A, B]
    return { (x: A) =>
      map.synchronized {
        if (map.containsKey(x)) {
          map.get(x)
        } else {
          val result = fun(x)
          map.put(x, result)
          result
        }
      }
    }
  }
  import scala.language.experimental.macros
  object memoizeMacro {
    import scala.reflect.macros.Context

    def impl(c: Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
      import c.universe._
      
      def helperName(name: TermName) = TermName(name + "MemoizeHelper")
      
      val result = { annottees.map(_.tree).toList match {
        // Only a single-parameter def with a block body matches; any other shape fails expansion
        // with a MatchError.
        case List(q"$mods def $name($param: $a): $b = {..$body}") =>
          q"""
            private val ${helperName(name)} = norveza.util.Predef.memoize {${param}: ${a} => {..$body}: ${b}}
            ${mods} def ${name} (${param}: ${a}): ${b} = ${helperName(name)}(${param})
          """
      }}
      c.Expr[Any](result)
    }
  }

  class Memoize extends annotation.StaticAnnotation {
    def macroTransform(annottees: Any*): Any = macro memoizeMacro.impl
  }

  implicit class ExtendedList[A](list: List[A]) {
    def -[B <: A](x: B): List[A] = list.filter(_ != x)
  }

  class NothingToIntercept extends Exception
  /**
   * intercepts any subtype of an exception and returns it. fails if something else is thrown/or nothing is thrown
   */
  def intercept[T <: Throwable : ClassTag](expr: => Any): T = {
    var exception: Option[Throwable] = None
    try {
      expr
    } catch {
      // The ClassTag makes this a runtime class check; any other throwable propagates unchanged.
      case t: T => exception = Some(t)
    }
    
    if(exception.isEmpty) throw new NothingToIntercept
    exception.get.asInstanceOf[T]
  }

  type allowsExtension = norveza.macros.Extension.AllowsExtension

  class extension extends annotation.StaticAnnotation

  class GenerateGlobals extends annotation.StaticAnnotation

  class CreateImportTrait extends annotation.StaticAnnotation

  trait NoNew[A]

  def testNTimes(x: Int)(f: => Any) {
    (1 to x).foreach { i =>
      try {
        f
      } catch {
        case t: Throwable =>
          // i counts from 1, and the loop stops at the first failure.
          throw new Exception(s"failed at the ${i}th trial!", t)
      }
    }
  }

  implicit class WithAsInstanceOfOption[A](x: A) {
    def asInstanceOfOption[T : ClassTag]: Option[T] = {
      x match {
        case y: T => Some(y)
        case _ => None
      }
    }
  }

  final class Thiz[A](val thiz: A) extends AnyVal
  object Thiz {
    import scala.reflect.macros.blackbox.Context
    implicit def getThiz[A]: Thiz[A] = macro getThizImpl
    def getThizImpl(c: Context): c.Tree = {
      import c.universe._
      // Expands at the call site, so `this` is the caller's enclosing instance.
      q"new norveza.util.Predef.Thiz(this)"
    }
  }

  /**
   * Blocks the calling thread until the scheduler runs the closure, so a scheduler that never runs
   * it, or needs this thread to run it, hangs forever. The latch also makes the write to result
   * visible here. A thrown failure is rethrown by result.get.
   */
  def runInAndBlock[A](scheduler: (() => Unit) => Unit)(expr: => A): A = {
    val latch = new CountDownLatch(1)
    var result: Try[A] = null
    scheduler(() => {
      try {
        result = Success(expr)
      } catch {
        case t: Throwable => result = Failure(t)
      }
      latch.countDown()
    })
    latch.await()
    result.get
  }

  final case class SourceLocation(location: String) extends AnyVal {
    /**
     * For "Foo.scala:42", getFileName is "Foo.scala" and getLine is 42; a file name containing ':'
     * breaks both.
     */
    private def removeUntilColumn(x: String): String = x.dropWhile(_ != ':').drop(1)
    def getLine = removeUntilColumn(location).toInt
    def getFileName = location.takeWhile(_ != ':')
    override def toString(): String = location
  }
  object SourceLocation {
    implicit def generateSourceLocation: SourceLocation = macro generateSourceLocationImpl
  }
  // creates a source location literal: "FileName:LineNumber"
  def generateSourceLocation: SourceLocation = macro generateSourceLocationImpl
  def generateSourceLocationImpl(c: scala.reflect.macros.whitebox.Context): c.Tree = {
    import c.universe._
    val pos = c.macroApplication.pos
    val descrString = pos.source + ":" + pos.line
    q"_root_.norveza.util.Predef.SourceLocation(${Constant(descrString)})"
  }

  implicit class ExtendedChar(char: Char) {
    def **(i: Int): String = if(i <= 0) "" else {
      char.toString + (char ** (i - 1)) // I bet this isnt tail recursive...
    }
  }

  def filledString(char: Char, is: List[Int], ss: List[String]) = {
    // Pads each string to its width, e.g. ('.', List(4), List("ab")) gives "ab..". Longer strings
    // are not cut, and extra list elements are dropped by zip.
    is.zip(ss).map{ case (i,s) => s + (char ** (i - s.length)) }.fold("")(_ + _)
  }

  // logical Not as Constraint
  final class Not[Constraint]
  object Not{
    /**
     * Both givens apply when an implicit Constraint exists, so the search is ambiguous and no
     * Not[Constraint] is found; only this one applies when Constraint is absent. The value is null
     * and must never be used.
     */
    implicit def succeed[Constraint]: Not[Constraint] = null // succeed in generating a Not[T] iff an implicit T cannot be found
    implicit def prove[Constraint](implicit ev: Constraint): Not[Constraint] = null // prove that there is a Not[T] iff there is an implicit T
  }

  trait &&[A,B] // Intersection type A && B
  object && {
    implicit def implicitDef[A,B](implicit a:A, b:B): A && B = new &&[A,B]{}
  }
  trait ||[A, B]  // union type: A || B
  object || {
    implicit def proveLeft[Left, Right](implicit ev: Left): Left || Right = null
    /**
     * Requiring Not[Left] keeps this from applying when Left is also available, so proveLeft is
     * the only candidate and the search is not ambiguous.
     */
    implicit def proveRight[Left, Right](implicit ev: (Right && Not[Left])): Left || Right = null
  }

  class WeakF(f: () => Unit) extends WeakReference(f) with (() => Unit) {
    override def apply(): Unit = {
      val target = this.get
      // Does nothing once f is collected, so the caller must keep f reachable elsewhere.
      if (target != null) target.apply()
    }
  }

}
