package app.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Logging facade that forwards messages with optional format args to the installed trees.
 */
public final class Logger {

    private static final Tree[] NO_TREES = new Tree[0];
    private static final List<Tree> FOREST = new ArrayList<>();
    /**
     * Starts empty, so log calls do nothing until trees are installed. Each call reads this
     * volatile reference once and iterates that array without locking.
     */
    static volatile Tree[] trees = NO_TREES;

    /**
     * A tree that forwards every call to all installed trees.
     */
    private final static Tree TREE_OF_SOULS = new Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Never reached through this dispatcher: every public method is overridden and none
            // calls prepareLog, which is the only caller of this method.
            throw new AssertionError("Missing override for log method.");
        }

        @Override
        public void log(int priority, String message, Object... args) {
            // Copy the reference once so the loop walks one array even if trees is replaced during
            // the call.
            Tree[] forest = Logger.trees;
            for (Tree tree : forest)
                tree.log(priority, message, args);
        }

        @Override
        public void verbose(String message, Object... args) {
            Tree[] forest = Logger.trees;
            for (Tree tree : forest) {
                tree.verbose(message, args);
            }
        }

        @Override
        public void error(Throwable t, String message, Object... args) {
            Tree[] forest = Logger.trees;
            for (Tree tree : forest) {
                tree.error(t, message, args);
            }
        }

        @Override
        public void debug(String message, Object... args) {
            Tree[] forest = Logger.trees;
            for (Tree tree : forest) {
                tree.debug(message, args);
            }
        }

        @Override
        public void info(String message, Object... args) {
            Tree[] forest = Logger.trees;
            for (Tree tree : forest) {
                tree.info(message, args);
            }
        }

        @Override
        public void warn(String message, Object... args) {
            Tree[] forest = Logger.trees;
            for (Tree tree : forest) {
                tree.warn(message, args);
            }
        }

        @Override
        public void error(String message, Object... args) {
            Tree[] forest = Logger.trees;
            for (Tree tree : forest) {
                tree.error(message, args);
            }
        }

    };

    public static void log(int priority, String message, Object... args) {
        TREE_OF_SOULS.log(priority, message, args);
    }

    /**
     * Log a verbose message with optional format args.
     */
    public static void verbose(String message, Object... args) {
        TREE_OF_SOULS.verbose(message, args);
    }

    /**
     * Log an error message with optional format args.
     */
    public static void error(Throwable t, String message, Object... args) {
        TREE_OF_SOULS.error(t, message, args);
    }

    /**
     * Log a debug message with optional format args.
     */
    public static void debug(String message, Object... args) {
        TREE_OF_SOULS.debug(message, args);
    }

    /**
     * Log an info message with optional format args.
     */
    public static void info(String message, Object... args) {
        TREE_OF_SOULS.info(message, args);
    }

    /**
     * Log a warning message with optional format args.
     */
    public static void warn(String message, Object... args) {
        TREE_OF_SOULS.warn(message, args);
    }

    /**
     * Log an error message with optional format args.
     */
    public static void error(String message, Object... args) {
        TREE_OF_SOULS.error(message, args);
    }

    /**
     * A facade for handling logging calls. Subclasses decide where the messages are written.
     */
    public static abstract class Tree {
        /**
         * One value per thread, so a tag set on one thread never labels another thread's message.
         */
        final ThreadLocal<String> explicitTag = new ThreadLocal<>();

        private String stackTraceToString(Throwable t) {
            StringWriter sw = new StringWriter(256);
            PrintWriter pw = new PrintWriter(sw, false);
            t.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }

        /**
         * Rules: an empty message counts as null, and a null message without a throwable is
         * dropped. A throwable alone logs just its stack trace. Example: error(e, "Failed %d", 3)
         * logs "Failed 3", a newline, then the trace.
         */
        private void prepareLog(int priority, Throwable t, String message, Object... args) {
            // Consume tag even when message is not loggable so that next message is correctly tagged.
            String tag = consumeTag();

            if (!isLoggable(tag, priority)) {
                return;
            }
            // error(t, "") therefore logs only the stack trace of t.
            if (message != null && message.length() == 0) {
                message = null;
            }
            if (message == null) {
                if (t == null) {
                    return; // Swallow message if it's null and there's no throwable.
                }
                message = stackTraceToString(t);
            } else {
                // Without args the message is not formatted, so a plain message holding a literal
                // '%' does not reach String.format, which would throw on it.
                if (args.length > 0) {
                    message = formatMessage(message, args);
                }
                if (t != null) {
                    message += "\n" + stackTraceToString(t);
                }
            }

            log(priority, tag, message, t);
        }

        /**
         * Return and clear the explicit tag set for the current thread, or null if none was set.
         */
        String consumeTag() {
            // Only clear when a tag was set; the tag applies to exactly one message.
            String tag = explicitTag.get();
            if (tag != null) {
                explicitTag.remove();
            }
            return tag;
        }

        /**
         * Write a log message to its destination. Called for all level-specific methods by default.

         * @param priority Log level. See {@link android.util.Log} for constants.
         */
        protected abstract void log(int priority, String tag, String message, Throwable t);

        /**
         * Log a message with optional format args.
         */
        public void log(int priority, String message, Object... args) {
            prepareLog(priority, null, message, args);
        }

        /**
         * Log a verbose message with optional format args.
         */
        public void verbose(String message, Object... args) {
            prepareLog(android.util.Log.VERBOSE, null, message, args);
        }

        /**
         * Return whether a message at {@code priority} should be logged.

         * @deprecated use {@link #isLoggable(String, int)} instead.
         */
        @Deprecated
        protected boolean isLoggable(int priority) {
            // Accepts every priority. Subclasses can filter by overriding either overload, since
            // the tag overload delegates here.
            return true;
        }

        /**
         * Return whether a message at {@code priority} or {@code tag} should be logged.
         */
        protected boolean isLoggable(String tag, int priority) {
            return isLoggable(priority);
        }

        /**
         * Log an error message with optional format args.
         */
        public void error(Throwable t, String message, Object... args) {
            prepareLog(android.util.Log.ERROR, t, message, args);
        }

        /**
         * Log a debug message with optional format args.
         */
        public void debug(String message, Object... args) {
            prepareLog(android.util.Log.DEBUG, null, message, args);
        }

        /**
         * Log an info message with optional format args.
         */
        public void info(String message, Object... args) {
            prepareLog(android.util.Log.INFO, null, message, args);
        }

        /**
         * Log a warning message with optional format args.
         */
        public void warn(String message, Object... args) {
            prepareLog(android.util.Log.WARN, null, message, args);
        }

        /**
         * Log an error message with optional format args.
         */
        public void error(String message, Object... args) {
            prepareLog(android.util.Log.ERROR, null, message, args);
        }

        /**
         * Format the message with the given args.
         */
        protected String formatMessage(String message, Object[] args) {
            // String.format throws when the pattern and args don't match, and nothing in
            // prepareLog catches it.
            return String.format(message, args);
        }
    }
}
