package org.bradetia.framework.logic;

import org.apache.log4j.Logger;

/**
 * A unit of work: {@link #run()} checks the precondition ({@link #evaluatePreCondition()}),
 * then runs {@link #execute()}. A task may have a sub command that selects what it does and
 * hands back a result. An error signalled or thrown during the run is thrown by {@code run()}.
 *
 * @param <C> the type of the sub command (an enum)
 * @param <R> the type of the result
 */
public abstract class FrameworkTask<C, R> implements Runnable {

    private static final Logger log = Logger.getLogger(FrameworkTask.class);

    /** The error of the current run, if any; thrown by {@link #run()} when execution ends. */
    protected Throwable pendingError;

    private final boolean quiet;
    private C subCommand;
    private R result;

    /**
     * @param quiet optional: {@code true} makes {@link #run()} log an error of the run instead of
     *            throwing it (default: throw)
     */
    protected FrameworkTask(boolean... quiet) {
        this.quiet = quiet != null && quiet.length > 0 && quiet[0];
    }

    /** The work of the task. */
    protected abstract void execute() throws Throwable;

    /**
     * Whether the task can run. Subclasses check their parameters, call
     * {@link #signalErrorCondition(Throwable)} and return false when one is missing, else return
     * this method's result (true unless an error is pending).
     */
    public boolean evaluatePreCondition() {
        return pendingError == null;
    }

    /** Records an error of this run; {@link #run()} throws it. */
    protected void signalErrorCondition(Throwable error) {
        if (pendingError == null) {
            pendingError = error;
        } else if (error != null && error != pendingError) {
            pendingError.addSuppressed(error);
        }
    }

    public C getSubCommand() {
        return subCommand;
    }

    public void setSubCommand(C subCommand) {
        this.subCommand = subCommand;
    }

    public R getResult() {
        return result;
    }

    protected void setResult(R result) {
        this.result = result;
    }

    /**
     * Runs the task: precondition, then {@link #execute()}.
     *
     * @throws IllegalStateException when the precondition fails (with the signalled error as
     *             cause); an unchecked error of the execution is thrown as it is, a checked one
     *             wrapped in an IllegalStateException
     */
    @Override
    public void run() {
        pendingError = null;
        result = null;
        if (!evaluatePreCondition()) {
            Throwable cause = pendingError;
            pendingError = null;
            if (quiet) {
                log.error("precondition of " + getClass().getSimpleName() + " not met", cause);
                return;
            }
            throw new IllegalStateException("precondition of " + getClass().getSimpleName() + " not met"
                    + (cause == null ? "" : ": " + cause.getMessage()), cause);
        }
        try {
            execute();
        } catch (Throwable t) {
            signalErrorCondition(t);
        }
        if (pendingError != null) {
            Throwable error = pendingError;
            if (quiet) {
                log.error(getClass().getSimpleName() + " failed", error);
                return;
            }
            log.debug(getClass().getSimpleName() + " failed", error);
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            if (error instanceof Error) {
                throw (Error) error;
            }
            throw new IllegalStateException(getClass().getSimpleName() + " failed: " + error.getMessage(), error);
        }
    }
}
