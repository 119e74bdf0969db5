/*
 * Runs the README example: a memoized recursive Fibonacci, a memoized string function, a caller
 * location supplied implicitly, and a private field written and read back through a reflective
 * handle.
 */
package norveza.util

import norveza.util.Predef._
import norveza.util.ReflectionUtil._

/** The README's example: run with `mvn -B -q test-compile exec:java` */
object Example {
  class Account { private var balance = 10 }

  @Memoize def fib(n: Int): BigInt = if (n < 2) n else fib(n - 1) + fib(n - 2)

  def where(implicit loc: SourceLocation): String = loc.toString

  def main(args: Array[String]): Unit = {
    val shout = memoize { (s: String) => s.toUpperCase }
    println(s"fib(90) = ${fib(90)}")
    println(s"shout = ${shout("hello")}")
    println(s"called from ${where}")
    val account = new Account
    account.useReflection.balance = 42
    println(s"balance = ${account.useReflection.balance}")
  }
}
