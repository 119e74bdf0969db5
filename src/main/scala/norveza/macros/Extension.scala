package norveza.macros

object Extension {
  /** marker annotation, used through norveza.util.Predef.allowsExtension */
  class AllowsExtension extends annotation.StaticAnnotation
}
