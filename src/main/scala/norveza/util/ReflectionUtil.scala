/*
 * Finds constructors, methods and fields by name and argument count through Java reflection, then
 * invokes, reads or writes them, private ones included. Each lookup passes through Predef.memoize
 * keyed by a tuple, and it throws unless exactly one member matches. The static helpers load the
 * class by name, look up the member, make it accessible and use it. The Dynamic wrapper does the
 * same for instance members of a wrapped value.
 */
package norveza.util

import java.lang.reflect.{Constructor, Field, Method, Modifier}
import scala.language.dynamics

/**
  * Convenience wrappers around reflection
  */
class ReflectionUtil(val loader:ClassLoader) {
  /**
    * Loads a class with this instance's classloader, throwing if it comes back null
    *
    * :param: The string of the class to load
    * :returns: The class
    */
  def loadClass(x:String):Class[_] = {
    val clazz = loader.loadClass(x)
    if (clazz == null) throw new Exception("Couldn't load class: " + x)
    clazz
  }

  def getMethods(clazz:Class[_], mname:String, size:Int):Array[Method] = {
    // Packs the arguments into one tuple because the memoized function takes a single key.
    getMethodsM((clazz, mname, size))
  }
  // Memoized lookup of the single method with the given name and arity, walking up the superclasses
  val getMethodsM = Predef.memoize { (x:(Class[_], String, Int)) =>
    var searching = true
    var clazz = x._1
    val mname = x._2
    val size = x._3
    var result:Array[Method] = null
    // Walks up the superclass chain and stops at the first class declaring exactly one method with
    // this name and parameter count. For example, if B extends A and only A declares foo(a, b),
    // then (B, "foo", 2) checks B, moves to A and returns A's method. Other arities are ignored,
    // but two same-arity overloads in one class throw. Interfaces are never searched.
    while (searching) {
      val methods =
        clazz.getDeclaredMethods
          .filter( _.getName == mname)
          .filter( _.getParameterTypes.length == size)
      if (methods.length == 1) {
        searching = false
        result = methods
      }
      else if (methods.length > 1) {
        throw new Exception(s"Found multiple methods for ${x._1.getName}.$mname with $size args")
      }
      else {
        if (clazz.getSuperclass != null) {
          clazz = clazz.getSuperclass
        }
        else {
          // A class with no superclass ends the search, and the message names the class first
          // asked for.
          throw new Exception(s"No method for ${x._1.getName}." + mname + " with " + size + " args")
        }
      }
    }
    result
  }

  def getConstructors(clazz:Class[_], size:Int):Array[Constructor[_]] = {
    getConstructorsM((clazz, size))
  }
  // Memoized lookup of the single declared constructor with the given arity
  val getConstructorsM = Predef.memoize { (x:(Class[_], Int)) =>
    val clazz = x._1
    val size = x._2
    // Constructors are searched only in the class itself, with no superclass walk.
    val constructors = clazz.getDeclaredConstructors.filter(_.getParameterTypes.length == size)
    if (constructors.length == 1) {
      constructors
    } else if (constructors.length > 1) {
      throw new Exception(s"Found multiple constructors: " + clazz + " args: " + size)
    } else {
      throw new Exception(s"Couldn't get constructor: " + clazz + " args: " + size)
    }
  }

  def getFields(clazz:Class[_], mname:String):Array[Field] = {
    getFieldsM((clazz, mname))
  }
  // Memoized lookup of the single field with the given name, walking up the superclasses
  val getFieldsM = Predef.memoize { (x:(Class[_], String)) =>
    var searching = true
    var clazz = x._1
    val mname = x._2
    var result:Array[Field] = null
    while (searching) {
      // Same walk as for methods, matching the name only, so a subclass field shadows a same-named
      // superclass field.
      val fields = clazz.getDeclaredFields.filter(_.getName == mname)
      if (fields.length == 1) {
        searching = false
        result = fields
      } else if (fields.length > 1) {
        throw new Exception(s"Found multiple fields: ${x._1.getName}.$mname")
      } else {
        if (clazz.getSuperclass != null) {
          clazz = clazz.getSuperclass
        } else {
          throw new Exception(s"No field found: ${x._1.getName}.$mname")
        }
      }
    }
    result
  }

  def callNew(classname:String)(args:Any*):AnyRef = {
    val clazz = loadClass(classname)
    val constructors = getConstructors(clazz, args.size).toList
    // The lookup yields exactly one constructor or throws, so index 0 is it; argument types are
    // not checked here, so a mismatch surfaces from newInstance.
    val constructor = constructors(0)
    constructor.setAccessible(true)
    constructor.newInstance(args:_*).asInstanceOf[AnyRef]
  }

  def callStatic(classname:String)(mname:String)(args:Any*):AnyRef = {
    val clazz = loadClass(classname)

    // The lookup already returns the single same-arity method, so this filter keeps it or empties
    // the array; a non-static match makes the assertion fail.
    val methods = getMethods(clazz, mname, args.length).filter {
      m => Modifier.isStatic(m.getModifiers)
    }

    assert(methods.nonEmpty, "couldn't find the method " + mname)
    val method = methods(0)
    method.setAccessible(true)
    method.invoke(null, args:_*)
  }

  def selectStatic(classname:String)(mname:String):AnyRef = {
    val clazz = loadClass(classname)
    val fields = getFields(clazz, mname).filter { f =>
      Modifier.isStatic(f.getModifiers)
    }.toList
    assert(fields.nonEmpty, "couldn't find the field " + mname)
    val field = fields(0)
    field.setAccessible(true)
    field.get(null)
  }

  def updateStatic(classname:String)(mname:String)(value:Any) {
    val clazz = loadClass(classname)
    val fields = getFields(clazz, mname).filter { f =>
      Modifier.isStatic(f.getModifiers)
    }
    // If the field found is not static the filtered array is empty and this index throws.
    val field = fields(0)
    field.setAccessible(true)
    field.set(null, value)
  }

  /**
   * Gives any value a useReflection method, so x.useReflection.foo(1) reaches members of x.
   */
  implicit class HelperReflection(x:Any) {
    def useReflection:UseReflection = new UseReflection(x)
  }

  /**
   * As a Dynamic, w.foo(a, b) becomes applyDynamic("foo")(a, b), w.bar becomes
   * selectDynamic("bar"), and w.bar = v becomes updateDynamic("bar")(v); members are looked up on
   * ref's runtime class.
   */
  class UseReflection(val ref:Any) extends Dynamic {

    def applyDynamic(mname:String)(args:Any*):AnyRef = {
      val clazz = ref.getClass
      val methods = getMethods(clazz, mname, args.length).filter { m =>
        !Modifier.isStatic(m.getModifiers)
      }
      // A static match leaves the array empty, so head throws.
      methods.head.setAccessible(true)
      methods.head.invoke(ref, args:_*)
    }

    def selectDynamic(mname:String):AnyRef = {
      val clazz = ref.getClass
      val fields = getFields(clazz, mname).filter { f =>
        !Modifier.isStatic(f.getModifiers)
      }
      fields.head.setAccessible(true)
      fields.head.get(ref)
    }

    def updateDynamic(mname:String)(value:Any) {
      val clazz = ref.getClass
      val fields = getFields(clazz, mname).filter { f =>
        !Modifier.isStatic(f.getModifiers)
      }
      fields.head.setAccessible(true)
      fields.head.set(ref, value)
    }
  }
}
/**
 * The shared instance loads classes with the loader of Predef's runtime class.
 */
object ReflectionUtil extends ReflectionUtil(Predef.getClass.getClassLoader)
