package manifold.api.type;

import com.sun.tools.javac.api.BasicJavacTask;

import manifold.internal.javac.TypeProcessor;

public interface ICompilerComponent
{
  /**
   * Initializes this component for a {@link TypeProcessor}.
   *
   * @param javacTask The JavacTask associated with the current compile
   * @param tp The type processor
   */
  void init( BasicJavacTask javacTask, TypeProcessor tp );

  /**
   * Returns false by default, so no key is suppressed unless an implementation overrides this.
   */
  default boolean isSuppressed( String key ) { return false; }
}
