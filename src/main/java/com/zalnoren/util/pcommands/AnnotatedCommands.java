package com.zalnoren.util.pcommands;

import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * A command group whose commands are its public methods annotated with {@link Command}. The
 * parameters of such a method are bound from the command line: {@link Option} parameters from
 * "-name [value]" tokens, {@link Argument} parameters from the other tokens in declaration order,
 * a PrintStream parameter to the output of the call and any other parameter to the service of
 * its type.
 */
public abstract class AnnotatedCommands extends AbstractCommands {

    /**
     * The option value that makes a Map option null.
     */
    private static final String NIL = "<nil>";

    /** The output of the command running on the current thread, for print and println. */
    private final ThreadLocal<PrintStream> currentOut = new ThreadLocal<PrintStream>();

    /**
     * Built lazily without a lock. Two threads may both build the map, with the same content; it
     * is never changed after it is assigned.
     */
    private volatile Map<String, Method> commands;
    private volatile CommandInfo[] commandsInfo;

    protected AnnotatedCommands(BundleContext bc, String name, String help) {
        super(bc, name, help);
    }

    /** Thrown when a token cannot be converted; the message has already been printed. */
    private static class UsageException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    protected void doExecuteCommand(String command, String[] params, PrintStream out) throws Exception {
        // names are case-sensitive: the method name and the @Command aliases
        Method method = getCommands().get(command);
        if (null == method) {
            out.println("No such command: " + command + "!");
            return;
        }
        Object[] values;
        try {
            // null params are treated as no tokens.
            values = bind(method, null == params ? new String[0] : params, out);
        } catch (UsageException e) {
            // bind has already printed the reason.
            return;
        }
        // print/println write to the stream of the call running on this thread
        PrintStream previous = currentOut.get();
        currentOut.set(out);
        try {
            method.invoke(this, values);
        } catch (InvocationTargetException e) {
            // the command's own exception is rethrown for the parser to report
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // An InvocationTargetException without a cause is rethrown as is.
            throw e;
        } finally {
            // The previous stream is restored so nested commands on the same thread print where
            // they did. remove() leaves no value behind on pooled threads.
            if (null == previous) {
                currentOut.remove();
            } else {
                currentOut.set(previous);
            }
        }
    }

    private Map<String, Method> getCommands() {
        Map<String, Method> map = commands;
        if (null == map) {
            map = new HashMap<String, Method>();
            // Only public methods, inherited ones included. Names and aliases must be unique
            // across the class, because a later put replaces an earlier one.
            for (Method m : getClass().getMethods()) {
                Command c = m.getAnnotation(Command.class);
                if (null != c) {
                    map.put(m.getName(), m);
                    for (String alias : c.aliases()) {
                        map.put(alias, m);
                    }
                }
            }
            commands = map;
        }
        return map;
    }

    /**
     * @return the value of each parameter of the method for the given tokens
     * @throws UsageException when the tokens do not fit; the reason has been printed to out
     */
    private Object[] bind(Method method, String[] params, PrintStream out) throws UsageException {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        // Parameters that receive no value stay null.
        Object[] values = new Object[types.length];
        Option[] options = new Option[types.length];
        Argument[] arguments = new Argument[types.length];
        Map<String, Integer> optionIndex = new HashMap<String, Integer>();
        for (int i = 0; i < types.length; i++) {
            options[i] = find(annotations[i], Option.class);
            arguments[i] = find(annotations[i], Argument.class);
            if (null != options[i]) {
                // Options are keyed without the leading "-".
                optionIndex.put(options[i].name(), i);
            }
        }

        // options may appear anywhere; the other tokens are the arguments
        String[] optionValues = new String[types.length];
        List<String> tokens = new ArrayList<String>();
        for (int t = 0; t < params.length; t++) {
            String token = params[t];
            // an option is "-" + its exact name: case-sensitive, no bundling of flags
            Integer index = token.startsWith("-") ? optionIndex.get(token.substring(1)) : null;
            if (null != index) {
                if (isBoolean(types[index])) {
                    // a flag alone gives the opposite of its def; a following "true"/"false" is its value
                    boolean explicit = t + 1 < params.length
                        && ("true".equals(params[t + 1]) || "false".equals(params[t + 1]));
                    // For example, with def "false": "-v" gives "true", "-v false" gives "false",
                    // and "-v x" gives "true" with x becoming an argument.
                    optionValues[index] = explicit ? params[++t]
                        : String.valueOf(!Boolean.parseBoolean(options[index].def()));
                } else if (t + 1 < params.length) {
                    // any other option takes the next token as its value
                    optionValues[index] = params[++t];
                } else {
                    out.println("Missing value for option: " + token);
                    throw new UsageException();
                }
            } else if (token.length() > 1 && token.charAt(0) == '-' && Character.isLetter(token.charAt(1))) {
                // "-x" that is no option of this command; "-1" and "-" are arguments
                out.println("Unsupported option: " + token);
                throw new UsageException();
            } else {
                tokens.add(token);
            }
        }

        // Index of the next argument token still unused.
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (null != options[i]) {
                // A missing option falls back to def, which is converted like a given value.
                String value = null != optionValues[i] ? optionValues[i] : options[i].def();
                if (Bundle[].class == type) {
                    // an absent Bundle[] option is null; a given one matches bundles (empty array if none)
                    values[i] = null == optionValues[i] ? null : convert(type, new String[] { value }, out);
                } else if (Map.class == type && NIL.equals(value)) {
                    // a Map option with the value "<nil>" is null
                    values[i] = null;
                } else {
                    values[i] = convert(type, new String[] { value }, out);
                }
            } else if (null != arguments[i]) {
                // arguments take the tokens in declaration order; an array takes all remaining ones
                int end = type.isArray() ? tokens.size() : Math.min(next + 1, tokens.size());
                // For example, with tokens "a b c", a String argument followed by a String[]
                // argument gets "a" and ["b", "c"]. Any argument declared after an array gets
                // nothing.
                if (next < end) {
                    values[i] = convert(type, tokens.subList(next, end).toArray(new String[end - next]), out);
                    next = end;
                } else if (arguments[i].required()) {
                    out.println("Missing argument: " + argumentLabel(type, true));
                    throw new UsageException();
                } else if (Bundle[].class == type) {
                    // a missing optional Bundle[] argument means all installed bundles
                    values[i] = bundleContext.getBundles();
                }
                // any other missing optional argument is null
            } else if (PrintStream.class == type) {
                // an unannotated PrintStream is the output of the call
                values[i] = out;
            } else {
                // any other unannotated parameter is the service of its type, which must be present
                values[i] = getService(type);
                // getService(Class) comes from AbstractCommands and returns null when no such
                // service exists.
                if (null == values[i]) {
                    out.println("Service " + type.getSimpleName() + " not available!");
                    throw new UsageException();
                }
            }
        }
        // Leftover tokens are an error; e.g. one String argument with tokens "a b" prints "Too
        // many arguments: b".
        if (next < tokens.size()) {
            out.println("Too many arguments: " + String.join(" ", tokens.subList(next, tokens.size())));
            throw new UsageException();
        }
        return values;
    }

    /**
     * Converts one token (or, for array types, all the tokens) to the parameter type.
     */
    private Object convert(Class<?> type, String[] tokens, PrintStream out) throws UsageException {
        // Never empty: options pass one token, and arguments pass at least one, since next < end.
        String token = tokens[0];
        if (isBoolean(type)) {
            // Anything other than "true", in any case, is false without an error.
            return Boolean.parseBoolean(token);
        } else if (int.class == type || Integer.class == type) {
            // decode also takes "#ff" as hex and a leading 0 as octal, so "010" is 8. The Integer
            // is unboxed when an int is needed.
            try {
                // decode, so that hex values such as 0x7fffffff are accepted
                return Integer.decode(token);
            } catch (NumberFormatException e) {
                out.println("Illegal argument passed : " + token);
                throw new UsageException();
            }
        } else if (File.class == type) {
            // The path is not checked for existence.
            return new File(token);
        } else if (Bundle.class == type) {
            // exactly one bundle must match
            Bundle[] bundles = BundleUtils.getBundles(token, bundleContext);
            // Zero matches and several matches are both rejected.
            if (null == bundles || bundles.length != 1) {
                out.println("No matching bundle found: " + token);
                throw new UsageException();
            }
            return bundles[0];
        } else if (Bundle[].class == type) {
            // patterns that match nothing give an empty array, not null
            Bundle[] bundles = BundleUtils.getBundles(tokens, bundleContext);
            return null == bundles ? new Bundle[0] : bundles;
        } else if (ServiceReference[].class == type) {
            return getServiceReferences(tokens, out);
        } else if (String[].class == type) {
            // The token array itself is passed to the method.
            return tokens;
        } else if (Map.class == type) {
            // a map is given as key=value[,key=value...]
            Map<String, String> map = new HashMap<String, String>();
            // For example, "a=1,b=2" gives {a=1, b=2}. "a=" gives an empty value, "a" or "=1" is
            // rejected, and a repeated key keeps its last value.
            for (String pair : token.split(",")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    out.println("Illegal argument passed : " + token);
                    throw new UsageException();
                }
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            return map;
        }
        // String is taken literally
        return token;
    }

    /**
     * Each token is a service ID, an LDAP filter, or else an objectClass or service.pid.
     * @return the union of the matching references, in the order found
     */
    private ServiceReference<?>[] getServiceReferences(String[] tokens, PrintStream out) throws UsageException {
        Set<ServiceReference<?>> refs = new LinkedHashSet<ServiceReference<?>>();
        for (String token : tokens) {
            String filter;
            // A number is a service id, e.g. "42" becomes "(service.id=42)".
            if (token.matches("\\d+")) {
                filter = "(service.id=" + token + ")";
            } else if (token.startsWith("(")) {
                filter = token;
            } else {
                // The token is inserted unescaped, so "*" in it acts as a wildcard.
                filter = "(|(objectClass=" + token + ")(service.pid=" + token + "))";
            }
            try {
                // The cast selects the String overload; a null class means any class.
                ServiceReference<?>[] found = bundleContext.getServiceReferences((String) null, filter);
                if (null != found) {
                    refs.addAll(Arrays.asList(found));
                }
            } catch (InvalidSyntaxException e) {
                out.println("Illegal argument passed : " + token);
                throw new UsageException();
            }
        }
        // LinkedHashSet keeps the order of first match and drops references that several tokens
        // matched.
        return refs.toArray(new ServiceReference<?>[refs.size()]);
    }

    private static boolean isBoolean(Class<?> type) {
        return boolean.class == type || Boolean.class == type;
    }

    private static <A extends Annotation> A find(Annotation[] annotations, Class<A> type) {
        for (Annotation a : annotations) {
            // Returns the first annotation of the type, or null if there is none.
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    /**
     * @return "&lt;Type&gt;" or "[Type]" when optional, with "..." after the type of an array
     */
    private static String argumentLabel(Class<?> type, boolean required) {
        // For example, a required Bundle[] gives "<Bundle...>" and an optional String gives
        // "[String]".
        String name = type.isArray() ? type.getComponentType().getSimpleName() + "..." : type.getSimpleName();
        return required ? "<" + name + ">" : "[" + name + "]";
    }

    /**
     * One CommandInfo per @Command method (sorted by name): names are the method name and the
     * aliases, params are label/description pairs of the options and arguments in parameter order.
     */
    public CommandInfo[] getCommandsInfo() {
        CommandInfo[] infos = commandsInfo;
        if (null == infos) {
            // A method reached by several aliases appears once.
            List<Method> methods = new ArrayList<Method>(new LinkedHashSet<Method>(getCommands().values()));
            // List.sort is stable, so methods with the same name keep their getMethods order.
            methods.sort(Comparator.comparing(Method::getName));
            infos = new CommandInfo[methods.size()];
            for (int m = 0; m < infos.length; m++) {
                Method method = methods.get(m);
                Command c = method.getAnnotation(Command.class);
                String[] names = new String[c.aliases().length + 1];
                names[0] = method.getName();
                System.arraycopy(c.aliases(), 0, names, 1, c.aliases().length);
                List<String> params = new ArrayList<String>();
                Class<?>[] types = method.getParameterTypes();
                Annotation[][] annotations = method.getParameterAnnotations();
                for (int i = 0; i < types.length; i++) {
                    Option o = find(annotations[i], Option.class);
                    Argument a = find(annotations[i], Argument.class);
                    if (null != o) {
                        // A boolean option is shown bare, e.g. "-force"; any other option takes a
                        // value, e.g. "-level <value>".
                        params.add(isBoolean(types[i]) ? "-" + o.name() : "-" + o.name() + " <value>");
                        params.add(o.description());
                    } else if (null != a) {
                        params.add(argumentLabel(types[i], a.required()));
                        params.add(a.description());
                    }
                }
                infos[m] = new CommandInfo(names, c.description(), params.toArray(new String[params.size()]));
            }
            commandsInfo = infos;
        }
        return infos;
    }

    /**
     * Prints String.format(format, args) and a newline to the output of the running command;
     * text that is not a valid format is printed as is.
     */
    public void println(String format, Object... args) {
        out().println(format(format, args));
    }

    /**
     * Like {@link #println(String, Object...)} without the newline.
     */
    public void print(String format, Object... args) {
        out().print(format(format, args));
    }

    /**
     * Prints a line of 79 dashes.
     */
    public void dashLine() {
        // Width 79 keeps the line within an 80 column console.
        dashLine(79);
    }

    public void dashLine(int width) {
        PCommandsUtils.printChars(out(), '-', width, true);
    }

    /**
     * @return the value as text; arrays (also primitive ones) as "[a, b]"
     */
    public String getValueString(Object value) {
        if (null != value && value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            // Recurses into nested arrays, e.g. int[][] {{1, 2}, {3}} gives "[[1, 2], [3]]".
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(getValueString(Array.get(value, i)));
            }
            return sb.append(']').toString();
        }
        // null becomes "null".
        return String.valueOf(value);
    }

    private PrintStream out() {
        PrintStream out = currentOut.get();
        // outside a command call (e.g. a listener thread) the text goes to System.out
        return null != out ? out : System.out;
    }

    private static String format(String format, Object... args) {
        try {
            // formatting is applied even without args, e.g. "%n"
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // preformatted text with a stray '%' is printed as is
            return format;
        }
    }
}
