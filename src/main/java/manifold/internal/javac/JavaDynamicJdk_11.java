package manifold.internal.javac;

import com.sun.tools.javac.code.Scope;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.comp.Modules;
import com.sun.tools.javac.comp.Operators;
import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.resources.CompilerProperties;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Filter;
import com.sun.tools.javac.util.JCDiagnostic;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

import manifold.rt.api.util.Stack;
import manifold.util.ReflectUtil;

public class JavaDynamicJdk_11 implements IDynamicJdk
{
  /**
   * Report an issue i.e. an error, warning or some other type of notification under the
   * context of the diagnostic's source file to the log.  The log's source is restored afterwards.
   *
   * @param logger An instance of com.sun.tools.javac.util.Log to report under
   * @param diagnostic The diagnostic to log i.e. info, source, pos, etc.
   */
  @Override
  public <T> void report( Log logger, Diagnostic<? extends T> diagnostic )
  {
    // Positions resolve against the diagnostic's own file. The finally block restores the previous
    // source even if logging throws.
    JavaFileObject oldSource = logger.useSource( (JavaFileObject)diagnostic.getSource() );
    try
    {
      switch( diagnostic.getKind() )
      {
        case ERROR:
          // MULTIPLE lets javac report this error even when another error was already logged at
          // the same position.
          logger.error( JCDiagnostic.DiagnosticFlag.MULTIPLE, new IssueReporter.Position( diagnostic ), CompilerProperties.Errors.ProcMessager( diagnostic.getMessage(Locale.getDefault()) ) );
          break;
        case WARNING:
          logger.warning( new IssueReporter.Position( diagnostic ), CompilerProperties.Warnings.ProcMessager( diagnostic.getMessage( Locale.getDefault() ) ) );
          break;
        case MANDATORY_WARNING:
          logger.mandatoryWarning( new IssueReporter.Position( diagnostic ), CompilerProperties.Warnings.ProcMessager( diagnostic.getMessage( Locale.getDefault() ) ) );
          break;
        // NOTE and OTHER are both logged as notes, so every Diagnostic.Kind is covered.
        case NOTE:
        case OTHER:
          logger.note( new IssueReporter.Position( diagnostic ), CompilerProperties.Notes.ProcMessager( diagnostic.getMessage( Locale.getDefault() ) ) );
          break;
      }
    }
    finally
    {
      logger.useSource( oldSource );
    }
  }

  /**
   * Return the members (i.e. not inherited members) of the given ClassSymbol
   *
   * @param classSym The ClassSymbol for which to return the members
   *
   * @return The ClassSymbol's members
   */
  @Override
  public Iterable<Symbol> getMembers( Symbol.ClassSymbol classSym )
  {
    // members() can be null for a symbol whose scope is not set, and that case yields an empty
    // result.
    Scope.WriteableScope members = classSym.members();
    return members == null ? Collections.emptyList() : members.getSymbols();
  }

  /**
   * Return the members of the given ClassSymbol that pass the given filter criteria
   *
   * @param classSym The ClassSymbol for which to return the members
   * @param filter   The filter
   *
   * @return The ClassSymbol's filtered members
   */
  @Override
  public Iterable<Symbol> getMembers( Symbol.ClassSymbol classSym, Filter<Symbol> filter )
  {
    Scope.WriteableScope members = classSym.members();
    return members == null ? Collections.emptyList() : members.getSymbols( filter );
  }

  /**
   * Return all of the ClassSymbol's members with the given name
   *
   * @param classSym The ClassSymbol for which to return the members
   * @param call     The name of the members to include in the collection
   *
   * @return The ClassSymbol's members with the given name
   */
  @Override
  public Iterable<Symbol> getMembersByName( Symbol.ClassSymbol classSym, Name call )
  {
    Scope.WriteableScope members = classSym.members();
    return members == null ? Collections.emptyList() : members.getSymbolsByName( call );
  }

  /**
   * Return a ClassSymbol for the given fully-qualified name; if not found null is returned
   *
   * @param ctx       The javac context for the current compilation
   * @param moduleCtx JCTree.JCCompilationUnit, Symbol.ModuleSymbol, or JavaFileManager.Location representing a Java 9 module.
   * @param fqn       The fully-qualified class name
   *
   * @return A ClassSymbol for the given fully-qualified name; if not found null is returned
   */
  @Override
  public Symbol.ClassSymbol getTypeElement( Context ctx, Object moduleCtx, String fqn )
  {
    Symbol.ClassSymbol classSym = null;
    if( moduleCtx instanceof JCTree.JCCompilationUnit )
    {
      Symbol.ModuleSymbol moduleSym = ((JCTree.JCCompilationUnit)moduleCtx).modle;
      classSym = JavacElements.instance( ctx ).getTypeElement( moduleSym, fqn );
    }
    else if( moduleCtx instanceof JavaFileManager.Location )
    {
      try
      {
        // inferModuleName declares IOException, which this method cannot throw, so it is rethrown
        // unchecked.
        String moduleName = JavacPlugin.instance().getJavaFileManager().inferModuleName( (JavaFileManager.Location)moduleCtx );
        // A null module name skips the lookup and falls through to the module-stack fallback
        // below.
        if( moduleName != null )
        {
          Name name = Names.instance( ctx ).fromString( moduleName );
          Symbol.ModuleSymbol moduleSym = Modules.instance( ctx ).getObservableModule( name );
          classSym = JavacElements.instance( ctx ).getTypeElement( moduleSym, fqn );
        }
      }
      catch( IOException ioe )
      {
        throw new RuntimeException( ioe );
      }
    }
    else if( moduleCtx instanceof Symbol.ModuleSymbol )
    {
      classSym = JavacElements.instance( ctx ).getTypeElement( (Symbol.ModuleSymbol)moduleCtx, fqn );
    }
    else if( moduleCtx != null )
    {
      // Only the three context types above are accepted. A null context goes straight to the
      // fallback.
      throw new IllegalArgumentException( "Unexpected moduleCtx type: " + moduleCtx.getClass().getTypeName() );
    }

    // With no stack in the context, lookup uses noModule. With an empty stack, no lookup happens
    // and null is returned.
    if( classSym == null )
    {
      // fall back to the module on top of the file manager's module stack, or no module at all
      Stack<Symbol.ModuleSymbol> stack = ctx.get( ManifoldJavaFileManager.MODULE_CTX );
      Symbol.ModuleSymbol moduleSym;
      if( stack == null )
      {
        moduleSym = Symtab.instance( ctx ).noModule;
      }
      else
      {
        moduleSym = stack.isEmpty() ? null : stack.peek();
      }
      if( moduleSym != null )
      {
        classSym = JavacElements.instance( ctx ).getTypeElement( moduleSym, fqn );
      }
      if( classSym == null )
      {
        return null;
      }
    }
    return classSym;
  }

  /**
   * Return a ClassSymbol for the given fully-qualified name if it is already known in any module,
   * otherwise null.
   *
   * @param ctx The javac context for the current compilation
   * @param fqn The fully-qualified name of the loaded ClassSymbol
   *
   * @return A ClassSymbol for the given fully-qualified name if the class has been loaded, otherwise null
   */
  @Override
  public Symbol.ClassSymbol getLoadedClass( Context ctx, String fqn )
  {
    Symtab symtab = Symtab.instance( ctx );
    // The name is used as a flat name, so nested classes need the binary form, for example
    // "a.B$C".
    Name flatName = Names.instance( ctx ).fromString( fqn );
    // Only symbols already entered in the symbol table are found. If several modules hold the
    // name, the first module in allModules order wins.
    for( Symbol.ModuleSymbol msym : Modules.instance( ctx ).allModules() )
    {
      Symbol.ClassSymbol classSym = symtab.getClass( msym, flatName );
      if( classSym != null )
      {
        return classSym;
      }
    }
    return null;
  }

  /**
   * Resolves the binary operator for the operand type and sets it on the given binary tree.
   */
  @Override
  public void setOperatorSymbol( Context ctx, JCTree.JCBinary cond, JCTree.Tag tag, String op, Symbol operandType )
  {
    var operators = Operators.instance( ctx );
    // resolveBinary is not public on Operators, so it is called reflectively. A null position is
    // passed, and both operands take the same type.
    Symbol.OperatorSymbol operatorSym = (Symbol.OperatorSymbol)
      ReflectUtil.method( operators, "resolveBinary", JCDiagnostic.DiagnosticPosition.class, JCTree.Tag.class, Type.class, Type.class )
        .invoke( null, tag, operandType.type, operandType.type );
    setOperator( cond, operatorSym );
  }

  @Override
  public List<Type> getTargets( JCTree.JCLambda tree )
  {
    // The lambda holds a single target, exposed here as a list of zero or one element.
    return tree.target == null ? List.nil() : List.of( tree.target );
  }

  @Override
  public void setTargets( JCTree.JCLambda tree, List<Type> targets )
  {
    // Only the head of the list is kept; a null or empty list clears the target.
    tree.target = targets == null || targets.isEmpty() ? null : targets.head;
  }

  @Override
  public Symbol.OperatorSymbol getOperator( JCTree.JCExpression tree )
  {
    // Throws ClassCastException when the tree is not an operator expression.
    return ((JCTree.JCOperatorExpression)tree).operator;
  }

  @Override
  public void setOperator( JCTree.JCExpression tree, Symbol.OperatorSymbol operator )
  {
    ((JCTree.JCOperatorExpression)tree).operator = operator;
  }

  @Override
  public void logError( Log logger, JCDiagnostic.DiagnosticPosition pos, String key, Object... args )
  {
    // The key is resolved under the "compiler" prefix of javac's diagnostic resources.
    logger.error( pos, new JCDiagnostic.Error( "compiler", key, args ) );
  }

}
