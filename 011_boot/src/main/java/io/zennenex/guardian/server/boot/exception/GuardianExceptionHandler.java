/*
 * Turns any throwable that escapes a controller in the controller package into an ExceptionMessage
 * body and sets the HTTP status. A GuardianException keeps its own return code and message, and
 * its status comes from Error2StatusCodeMapper; any other throwable gets return code and status
 * 500 along with its own message.
 */
package io.zennenex.guardian.server.boot.exception;

import io.zennenex.guardian.common.exception.GuardianException;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(basePackages = "io.zennenex.guardian.server.boot.controller")
public class GuardianExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GuardianExceptionHandler.class);

    @ExceptionHandler
    public ExceptionMessage handle(Throwable throwable, HttpServletResponse response) {
        LOG.error("Exception occurs and handled by GuardianExceptionHandler:", throwable);
        ExceptionMessage msg = new ExceptionMessage();
        // The detail message holds the stack trace of the cause only, not of the throwable itself,
        // and it stays the empty string when there is no cause.
        String trace = "";
        if (null != throwable.getCause()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.getCause().printStackTrace(pw);
            trace = sw.toString();
        }
        msg.setDetailMessage(trace);
        if (throwable instanceof GuardianException) {
            GuardianException ge = (GuardianException) throwable;
            msg.setReturnCode(ge.getReturnCode());
            msg.setErrorMessage(ge.getErrorMessage());
            // Example: return code 54012 gives status 401, while a code missing from the table
            // still gives 500.
            response.setStatus(Error2StatusCodeMapper.map(ge.getReturnCode()));
        } else {
            msg.setReturnCode(500);
            msg.setErrorMessage(throwable.getMessage());
            response.setStatus(500);
        }
        return msg;
    }

}
