/*
 * Builds a JavaScript call graph by name-based value tracking over Rhino trees. build loads each
 * main file: load parses it, makes a node for its body and one for each function, records what it
 * exports, and queues the tree. Draining the queue links each call site to its callees; a require
 * met while linking loads that file and queues it in turn, so the queue can grow while it is
 * drained. Callees come from values, called and member, which follow names, requires, exports and
 * Babel classes up to a fixed depth. Members that a loaded file does not export become edges with
 * no callee, recorded per thread in CallGraphRegistry and ThreadFlags.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Node;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NewExpression;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

import lorlerix.analysis.rhino.babel.parser.Parser;
import lorlerix.analysis.rhino.babel.parser.WalaUtil;

/**
 * Builds the call graph of JavaScript files from their Rhino trees: a FakeRoot that calls the
 * body of each main file, a node per file body and per function, and an edge per call site whose
 * callee is found by name in lexical scope, among the exports of a required file, or among the
 * methods of a class as Babel writes it: _createClass(constructor, [methods], [static methods]).
 */
public final class JavaScriptCallGraphBuilder {

    /**
     * Bounds the recursion of values, so a cycle such as var a = b; var b = a; ends with an empty
     * set instead of looping.
     */
    private static final int MAX_DEPTH = 16;

    private final File rootDir;
    private final Set<File> mains;
    /**
     * Canonical, so contains checks match the canonical files that resolveRequire returns.
     */
    private final Set<File> sourceFiles = new HashSet<>();
    private final CallGraphNodeImpl root = new CallGraphNodeImpl(null, "FakeRoot", 0, 0);
    /**
     * Keyed by canonical file; a key means the file parsed. Insertion order is load order, which
     * becomes the node order of the graph.
     */
    private final Map<File, CallGraphNodeImpl> bodies = new LinkedHashMap<>();
    /**
     * Maps a tree back to its file; requiredFile reaches it from any call through getAstRoot.
     */
    private final Map<AstRoot, File> files = new HashMap<>();
    private final Map<FunctionNode, CallGraphNodeImpl> functions = new LinkedHashMap<>();
    /**
     * Per file, export name to assigned expression; the key null holds module.exports itself.
     */
    private final Map<File, Map<String, AstNode>> exportsByFile = new HashMap<>();
    /**
     * Trees loaded but not yet linked; load adds, build polls.
     */
    private final Deque<AstRoot> pending = new ArrayDeque<>();
    /**
     * Read by requiredFile, so it must be set before any linking; when false, no require call
     * resolves.
     */
    private boolean includeModules;

    /** Stands for a member that a required file does not export. */
    private static final class Missing {
        final File file;
        final String member;

        Missing(File file, String member) {
            this.file = file;
            this.member = member;
        }
    }

    /** Stands for an instance of a class, given by its _createClass call. */
    private static final class Instance {
        /**
         * The _createClass call of the class this is an instance of.
         */
        final FunctionCall type;

        Instance(FunctionCall type) {
            this.type = type;
        }
    }

    JavaScriptCallGraphBuilder(File rootDir, Set<File> mains, Set<File> sourceFilesAndModules) {
        this.rootDir = rootDir;
        this.mains = mains;
        for (File file : sourceFilesAndModules) {
            sourceFiles.add(canonical(file));
        }
    }

    public CallGraphNodeImpl getRoot() {
        return root;
    }

    /** Builds the graph from the root; with includeModules, required source files are analysed too. */
    public CallGraph build(CallGraphNodeImpl fakeRoot, boolean includeModules) throws CallGraphException {
        // Set first: loading and linking the mains consult it through requiredFile.
        this.includeModules = includeModules;
        for (File main : mains) {
            CallGraphNodeImpl body = load(canonical(main));
            // Only a main that fails to parse stops the build; a required file that fails to parse
            // just resolves to nothing.
            if (body == null) {
                throw new CallGraphException("Failed to parse main file " + main);
            }
            fakeRoot.addCall(body.getReference(), Collections.singleton(body), 0);
        }
        // Ends because load queues a file only the first time it parses.
        while (!pending.isEmpty()) {
            linkCalls(pending.poll());
        }
        // The graph lists the given fake root first, then file bodies, then functions, each in
        // load order.
        List<CallGraphNode> nodes = new ArrayList<>();
        nodes.add(fakeRoot);
        nodes.addAll(bodies.values());
        nodes.addAll(functions.values());
        return new CallGraph(nodes);
    }

    private CallGraphNodeImpl load(File file) {
        // A file already in bodies returns its node at once. A file that failed to parse never
        // enters bodies, so each later require parses it again and gets null.
        if (!bodies.containsKey(file)) {
            AstRoot tree;
            try {
                tree = Parser.build(file, Parser.transpiledFileOf(file), rootDir);
            } catch (Exception e) {
                return null;
            }
            bodies.put(file, new CallGraphNodeImpl(file, "", 0, 0));
            files.put(tree, file);
            exportsByFile.put(file, collectExports(tree));
            tree.visit(node -> {
                // The top-level module wrapper is not a function node of its own; calls directly
                // inside it belong to the file body.
                if (node instanceof FunctionNode && !isModuleWrapper(node)) {
                    FunctionNode function = (FunctionNode) node;
                    functions.put(function, new CallGraphNodeImpl(file, functionName(function), function.getLineno(), function.getEndLineno()));
                }
                return true;
            });
            // Linking waits until the file is fully registered, so every function in it, and in
            // files it requires, has a node before a value lookup looks for one.
            pending.add(tree);
        }
        return bodies.get(file);
    }

    private void linkCalls(AstRoot tree) {
        tree.visit(node -> {
            if (node instanceof FunctionCall) {
                FunctionCall call = (FunctionCall) node;
                FunctionNode enclosing = call.getEnclosingFunction();
                // Calls at top level or directly in the module wrapper come from the file body;
                // calls in any other function come from that function's node.
                CallGraphNodeImpl caller = enclosing == null || isModuleWrapper(enclosing)
                        ? bodies.get(files.get(tree)) : functions.get(enclosing);
                Set<CallGraphNode> callees = new LinkedHashSet<>();
                for (Object value : called(call.getTarget(), 0)) {
                    if (value instanceof CallGraphNodeImpl) {
                        callees.add((CallGraphNodeImpl) value);
                    } else if (value instanceof Missing) {
                        recordMissing(caller, (Missing) value, call.getLineno());
                    }
                }
                // A require call is itself an edge to the required file's body, since requiring
                // runs its top level.
                File required = requiredFile(call);
                if (required != null) {
                    callees.add(bodies.get(required));
                }
                // One edge per call site carries every callee found; its reference is the first
                // callee in insertion order. A call that resolves to nothing adds no edge.
                if (!callees.isEmpty()) {
                    caller.addCall(callees.iterator().next().getReference(), callees, call.getLineno());
                }
            }
            return true;
        });
    }

    private void recordMissing(CallGraphNodeImpl caller, Missing missing, int line) {
        // Line -1 marks a target with no source position.
        CallGraphTarget target = new CallGraphTarget(missing.file.getPath(), missing.member, -1);
        // The edge keeps the missing member visible in the graph though it has no callee node.
        caller.addCall(target, Collections.emptySet(), line);
        String thread = Thread.currentThread().getName();
        // Grouped by the current thread's name, then by the caller's file path; concurrent maps,
        // so several threads can build at once.
        CallGraphRegistry.entries.computeIfAbsent(thread, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(caller.file.getPath(), key -> ConcurrentHashMap.newKeySet()).add(target.toString());
        ThreadFlags.setFlag(thread, true);
        ThreadFlags.flaggedGraphs.computeIfAbsent(thread, key -> ConcurrentHashMap.newKeySet()).add(caller);
    }

    /** What a call of the target runs: function nodes, a required file's module.exports, a class's constructor. */
    private Set<Object> called(AstNode target, int depth) {
        Set<Object> values = values(target, depth);
        for (Object value : new ArrayList<>(values)) {
            // Example: a.js has module.exports = function f() {} and b.js does var a =
            // require("./a"); a(); values gives the File a.js, and this step adds the node of f.
            // The File itself stays in the set, but linkCalls keeps only nodes and Missing values.
            if (value instanceof File && exports((File) value).containsKey(null)) {
                // a required file whose module.exports is the function called
                values.addAll(values(exports((File) value).get(null), depth));
            }
        }
        // Calling a class runs its constructor, the first argument of _createClass. The loop works
        // on a copy because it adds to the set it reads.
        for (Object value : new ArrayList<>(values)) {
            if (isClass(value)) {
                values.addAll(values(((FunctionCall) value).getArguments().get(0), depth));
            }
        }
        return values;
    }

    /**
     * What an expression may evaluate to: function nodes, required files, object literals, classes,
     * instances, missing members.
     */
    private Set<Object> values(AstNode expression, int depth) {
        Set<Object> values = new LinkedHashSet<>();
        // A null expression comes, for instance, from var x; with no initializer.
        if (depth > MAX_DEPTH || expression == null) {
            return values;
        }
        if (expression instanceof ParenthesizedExpression) {
            return values(((ParenthesizedExpression) expression).getExpression(), depth + 1);
        }
        // Covers Babel's (0, _a.run)(x): only the right operand is the callee.
        if (expression instanceof InfixExpression && expression.getType() == Token.COMMA) {
            return values(((InfixExpression) expression).getRight(), depth + 1);
        }
        // Only registered functions count, so the module wrapper yields nothing here.
        if (expression instanceof FunctionNode && functions.containsKey(expression)) {
            values.add(functions.get(expression));
        } else if (expression instanceof ObjectLiteral) {
            // The literal itself is the value, so member can later read its properties.
            values.add(expression);
        } else if (expression instanceof Name) {
            for (AstNode declaration : declarations((Name) expression)) {
                // declarations returns only function statements and variable initializers, which
                // makes this cast hold.
                values.addAll(declaration instanceof FunctionNode
                        ? values(declaration, depth + 1) : values(((VariableInitializer) declaration).getInitializer(), depth + 1));
            }
        } else if (expression instanceof KeywordLiteral && expression.getType() == Token.THIS) {
            values.addAll(thisValues(expression.getEnclosingFunction()));
        } else if (expression instanceof FunctionCall) {
            File required = requiredFile((FunctionCall) expression);
            AstNode target = ((FunctionCall) expression).getTarget();
            // Unwraps (function () { ... })() so the immediately called function is seen.
            while (target instanceof ParenthesizedExpression) {
                target = ((ParenthesizedExpression) target).getExpression();
            }
            // The order of checks matters: a require wins over a class, a class over new, and new
            // over an immediately called function.
            if (required != null) {
                values.add(required);
            } else if (isClass(expression)) {
                values.add(expression);
            } else if (expression instanceof NewExpression) {
                // Example: for new Foo() with var Foo = (function () { ...; return
                // _createClass(Foo, [...]); })(), called finds the _createClass call, which
                // becomes an Instance; the constructor that called also adds is dropped by the
                // isClass check.
                for (Object type : called(target, depth + 1)) {
                    if (isClass(type)) {
                        values.add(new Instance((FunctionCall) type));
                    }
                }
            } else if (target instanceof FunctionNode && functions.containsKey(target)) {
                // An immediately called function evaluates to whatever its top-level return
                // statements give.
                for (AstNode returned : returns((FunctionNode) target)) {
                    values.addAll(values(returned, depth + 1));
                }
            } else {
                // a helper around a require, as in _interopRequireDefault(require("./a"))
                for (AstNode argument : ((FunctionCall) expression).getArguments()) {
                    if (argument instanceof FunctionCall && requiredFile((FunctionCall) argument) != null) {
                        values.add(requiredFile((FunctionCall) argument));
                    }
                }
            }
        } else if (memberName(expression) != null) {
            // Resolves the owner first, then the member on each value it may be; e.g. _a.default
            // with _a = _interopRequireDefault(require("./a")) gives member(File a.js, "default").
            AstNode owner = expression instanceof PropertyGet
                    ? ((PropertyGet) expression).getTarget() : ((ElementGet) expression).getTarget();
            for (Object value : values(owner, depth + 1)) {
                values.addAll(member(value, memberName(expression), depth + 1));
            }
        }
        return values;
    }

    private Set<Object> member(Object owner, String name, int depth) {
        Set<Object> values = new LinkedHashSet<>();
        if (owner instanceof ObjectLiteral) {
            // Every property with that name counts, so duplicate keys give all their values.
            for (ObjectProperty property : ((ObjectLiteral) owner).getElements()) {
                if (name.equals(propertyName(property.getLeft()))) {
                    values.addAll(values(property.getRight(), depth));
                }
            }
        } else if (owner instanceof File) {
            File file = (File) owner;
            Map<String, AstNode> exports = exports(file);
            // A named export takes precedence over a member of module.exports.
            if (exports.containsKey(name)) {
                values.addAll(values(exports.get(name), depth));
            } else if (exports.containsKey(null)) {
                Set<Object> moduleValues = values(exports.get(null), depth);
                for (Object moduleValue : moduleValues) {
                    // A module.exports value that is this same file is skipped, so the lookup
                    // cannot recurse into itself.
                    if (!file.equals(moduleValue)) {
                        values.addAll(member(moduleValue, name, depth + 1));
                    }
                }
                // With no member named default, default is module.exports as a whole, as Babel's
                // interop treats a CommonJS module.
                if (values.isEmpty() && "default".equals(name)) {
                    values.addAll(moduleValues);
                }
            }
            // Nothing found on a loaded file becomes a Missing, which linkCalls records; an
            // unloaded file gives just an empty set.
            if (values.isEmpty() && bodies.containsKey(file)) {
                values.add(new Missing(file, name));
            }
        } else if (owner instanceof Instance) {
            // An instance looks in the prototype methods at index 1, a class in its static methods
            // at index 2.
            values.addAll(method(((Instance) owner).type, 1, name, depth));
        } else if (isClass(owner)) {
            values.addAll(method((FunctionCall) owner, 2, name, depth));
        }
        return values;
    }

    /** The methods named name in the class's argument at index: 1 its prototype, 2 its statics. */
    private Set<Object> method(FunctionCall type, int index, String name, int depth) {
        Set<Object> values = new LinkedHashSet<>();
        // Methods only count when the argument at that index is an array literal; any other form
        // yields nothing.
        if (type.getArguments().size() > index && type.getArguments().get(index) instanceof ArrayLiteral) {
            // each method is written as { key: "name", value: function }
            for (AstNode method : ((ArrayLiteral) type.getArguments().get(index)).getElements()) {
                Map<String, AstNode> fields = new HashMap<>();
                // Elements that are not object literals give no fields and so never match.
                for (ObjectProperty field : method instanceof ObjectLiteral ? ((ObjectLiteral) method).getElements() : Collections.<ObjectProperty>emptyList()) {
                    fields.put(propertyName(field.getLeft()), field.getRight());
                }
                // Example: { key: "run", value: function run() {} } matches the name "run" and
                // yields the node of that function.
                if (fields.get("key") instanceof StringLiteral && name.equals(((StringLiteral) fields.get("key")).getValue())) {
                    values.addAll(values(fields.get("value"), depth));
                }
            }
        }
        return values;
    }

    /** What this is in a function: an instance in a class's method or constructor, the class in a static method. */
    private static Set<Object> thisValues(FunctionNode function) {
        Set<Object> values = new LinkedHashSet<>();
        // A method function sits in { key, value: function }: its parent is the property, then the
        // object literal, then the array of methods.
        AstNode methods = function != null && function.getParent() instanceof ObjectProperty
                ? function.getParent().getParent().getParent() : null;
        if (methods instanceof ArrayLiteral && isClass(methods.getParent())) {
            FunctionCall type = (FunctionCall) methods.getParent();
            // The prototype array at index 1 makes this an instance; any other index makes it the
            // class itself.
            values.add(type.getArguments().indexOf(methods) == 1 ? new Instance(type) : type);
        } else if (function != null && function.getEnclosingFunction() != null) {
            // a constructor: the class's body returns _createClass(constructor, ...)
            for (AstNode type : returns(function.getEnclosingFunction())) {
                // A constructor is the function named as the first argument of a _createClass call
                // returned by its enclosing function.
                if (isClass(type) && ((FunctionCall) type).getArguments().get(0) instanceof Name
                        && ((Name) ((FunctionCall) type).getArguments().get(0)).getIdentifier().equals(function.getName())) {
                    values.add(new Instance((FunctionCall) type));
                }
            }
        }
        return values;
    }

    /** What the return statements among the function's own statements return, as a class's body does. */
    private static List<AstNode> returns(FunctionNode function) {
        List<AstNode> returned = new ArrayList<>();
        // Only direct statements of the body are scanned; a return inside an if or a loop is not
        // seen.
        for (Node statement : function.getBody()) {
            if (statement instanceof ReturnStatement) {
                returned.add(((ReturnStatement) statement).getReturnValue());
            }
        }
        return returned;
    }

    /** Whether the value is Babel's _createClass call, which stands for the class. */
    private static boolean isClass(Object value) {
        // Requiring at least one argument lets callers read argument 0 of any call this accepts.
        return value instanceof FunctionCall && ((FunctionCall) value).getTarget() instanceof Name
                && "_createClass".equals(((Name) ((FunctionCall) value).getTarget()).getIdentifier())
                && !((FunctionCall) value).getArguments().isEmpty();
    }

    /** The members a loaded file exports by assignment; the key null holds module.exports itself. */
    private Map<String, AstNode> exports(File file) {
        // A file never loaded has no exports.
        return exportsByFile.getOrDefault(file, Collections.emptyMap());
    }

    private static Map<String, AstNode> collectExports(AstRoot tree) {
        Map<String, AstNode> exports = new HashMap<>();
        tree.visit(node -> {
            // Only plain = counts, not compound assignments such as +=.
            if (node instanceof Assignment && node.getType() == Token.ASSIGN) {
                AstNode left = ((Assignment) node).getLeft();
                AstNode owner = left instanceof PropertyGet ? ((PropertyGet) left).getTarget()
                        : left instanceof ElementGet ? ((ElementGet) left).getTarget() : null;
                // When several assignments target the same key, the one visited last wins.
                if (isModuleExports(left)) {
                    exports.put(null, ((Assignment) node).getRight());
                } else if (owner != null && memberName(left) != null && (isModuleExports(owner)
                        || owner instanceof Name && "exports".equals(((Name) owner).getIdentifier()))) {
                    exports.put(memberName(left), ((Assignment) node).getRight());
                }
            }
            return true;
        });
        return exports;
    }

    /** The function declarations and variable initializers that bind the name where it is used. */
    private List<AstNode> declarations(Name name) {
        List<AstNode> declarations = new ArrayList<>();
        // A name with no defining scope, such as an undeclared global, has no declarations.
        Scope scope = name.getDefiningScope();
        if (scope != null) {
            String identifier = name.getIdentifier();
            scope.visit(node -> {
                // Function statements bound in this very scope; the check against scope keeps a
                // function from matching itself when it is the scope being searched.
                if (node instanceof FunctionNode && node != scope && identifier.equals(((FunctionNode) node).getName())
                        && ((FunctionNode) node).getFunctionType() == FunctionNode.FUNCTION_STATEMENT
                        && ((FunctionNode) node).getFunctionName().getDefiningScope() == scope) {
                    declarations.add(node);
                } else if (node instanceof VariableInitializer && ((VariableInitializer) node).getTarget() instanceof Name
                        && identifier.equals(((Name) ((VariableInitializer) node).getTarget()).getIdentifier())
                        && ((Name) ((VariableInitializer) node).getTarget()).getDefiningScope() == scope) {
                    declarations.add(node);
                }
                return true;
            });
        }
        return declarations;
    }

    /** The source file a require("...") call loads, once it is loaded; null for any other call. */
    private File requiredFile(FunctionCall call) {
        // Only require with exactly one string-literal argument resolves, and only while
        // includeModules is set.
        if (!includeModules || !(call.getTarget() instanceof Name) || !"require".equals(((Name) call.getTarget()).getIdentifier())
                || call.getArguments().size() != 1 || !(call.getArguments().get(0) instanceof StringLiteral)) {
            return null;
        }
        // A require resolves from the folder of the file that makes the call.
        File dir = files.get(call.getAstRoot()).getParentFile();
        File required = resolveRequire(dir, ((StringLiteral) call.getArguments().get(0)).getValue());
        // Files outside the given set of sources and modules are not loaded, even when they
        // resolve.
        if (required == null || !sourceFiles.contains(required)) {
            return null;
        }
        // The first require of a file parses and queues it; a file that fails to parse resolves to
        // null.
        return load(required) == null ? null : required;
    }

    private static File resolveRequire(File dir, String required) {
        try {
            // Relative paths such as ./a or ../b go through the fallback resolver.
            if (required.startsWith(".")) {
                return canonical(ResolverRegistry.fallbackResolver.resolve(dir, new File(required)).getFile());
            }
            // Searches node_modules from the caller's folder upward, as node.js does: for /p/src,
            // require("x") tries /p/src/node_modules/x, then /p/node_modules/x, and so on up to
            // the root.
            for (File folder = dir; folder != null; folder = folder.getParentFile()) {
                File modules = new File(folder, "node_modules");
                File pkg = new File(modules, required);
                // A package folder names its main file; if ModuleIndex finds none, the search
                // stops with null and does not go further up.
                if (new File(pkg, "package.json").isFile()) {
                    File main = ModuleIndex.getMainFile(pkg, required);
                    return main == null ? null : canonical(main);
                }
                if (modules.isDirectory()) {
                    try {
                        return canonical(ResolverUtils.resolvePaths(modules, new File(required)).getFile());
                    } catch (IllegalArgumentException notHere) {
                        // look in the next node_modules up
                    }
                }
            }
        } catch (RuntimeException e) {
            // Any resolver failure counts as an unresolved require.
            return null;
        }
        return null;
    }

    private static boolean isModuleExports(AstNode node) {
        // Matches module.exports written literally; aliases of it do not count.
        return node instanceof PropertyGet && "exports".equals(((PropertyGet) node).getProperty().getIdentifier())
                && ((PropertyGet) node).getTarget() instanceof Name
                && "module".equals(((Name) ((PropertyGet) node).getTarget()).getIdentifier());
    }

    private static String memberName(AstNode node) {
        if (node instanceof PropertyGet) {
            return ((PropertyGet) node).getProperty().getIdentifier();
        }
        // A computed member counts only with a string-literal key, so obj[key] has no name.
        if (node instanceof ElementGet && ((ElementGet) node).getElement() instanceof StringLiteral) {
            return ((StringLiteral) ((ElementGet) node).getElement()).getValue();
        }
        return null;
    }

    private static String propertyName(AstNode key) {
        // Keys that are neither names nor strings, such as numbers, have no name and match
        // nothing.
        return key instanceof Name ? ((Name) key).getIdentifier()
                : key instanceof StringLiteral ? ((StringLiteral) key).getValue() : null;
    }

    static boolean isModuleWrapper(AstNode node) {
        // Only a top-level function with the module-function name counts as the wrapper, so inner
        // functions of the same name stay ordinary functions.
        return node instanceof FunctionNode && WalaUtil.MODULE_FUNCTION.equals(((FunctionNode) node).getName())
                && ((FunctionNode) node).getEnclosingFunction() == null;
    }

    static String functionName(FunctionNode function) {
        // Anonymous functions share this name but keep separate nodes, since functions is keyed by
        // the FunctionNode.
        return function.getName().isEmpty() ? "anonymous" : function.getName();
    }

    private static File canonical(File file) {
        try {
            // Canonical paths make keys agree across symlinks and ./.. segments; the absolute path
            // is used when the file system cannot give one.
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }
}
