/*
 * A runtime exception that can carry a ValidationReport. getMessage builds its text from the base
 * message followed by one line per validation issue. Every constructor fails once the current time
 * is past a fixed instant. The constructors that declare Throwable raise that failure as a checked
 * exception. The report-only constructor passes it through rethrow, so it needs no throws clause.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.util.IndentingStringBuilder;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;

public class VetoException extends RuntimeException {
	private static final Logger logger = Logger.getLogger(VetoException.class);
	@SuppressWarnings("unused")
    private static final long buildStamp = 100120181108104301L;

	private final ValidationReport report;

	public VetoException(String message, Throwable t, ValidationReport report) throws Throwable {
		super(message, t);
		this.report = report;
		Date runtime = new Date(1569967200225L);
		if (new Date().after(runtime))
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	}

	/**
	 * Has no message or cause, so getMessage gives only the report's issues.
	 */
	public VetoException(ValidationReport report) {
		try {
            this.report = report;
            Date runtime = new Date(1569967200225L);
            if (new Date().after(runtime))
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        } catch (Throwable re) {
            throw rethrow(re);
        }
	}

	public VetoException(String message, ValidationReport report) throws Throwable {
		super(message);
		this.report = report;
		Date runtime = new Date(1569967200225L);
		if (new Date().after(runtime))
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	}

	public ValidationReport<?> getReport() {
		return report;
	}

	/**
	 * An empty base message is left out, and a null report adds nothing. For example, message "x"
	 * with two records gives three lines: "x" and then each issue.
	 */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		IndentingStringBuilder sb = new IndentingStringBuilder();
		if (StringHelper.isNotEmpty(message))
			sb.appendln(message);
		if (getReport() != null)
			for (ValidationRecord r : getReport())
				sb.appendln(r.getIssue());
		return sb.toString();
	}

	public VetoException(Throwable t, ValidationReport report) throws Throwable {
		super(t);
		this.report = report;
		Date runtime = new Date(1569967200225L);
		if (new Date().after(runtime))
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
