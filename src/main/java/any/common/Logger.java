package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * The log of a collector run, over java.util.logging (debug is FINE, hidden by default).
 * The collector creates its own; the utilities it calls get the same one through getInstance().
 */
public class Logger
{
    private static Logger instance = null;

    private CollectorV2 collector = null;
    private java.util.logging.Logger log = java.util.logging.Logger.getAnonymousLogger();
    private StreamHandler stdoutHandler = null;

    public Logger(CollectorV2 collector)
    {
        this.collector = collector;
        instance = this;
    }

    /**
     * Returns the logger of the running collector, or a default one when no collector made one.
     */
    public static Logger getInstance()
    {
        if (instance == null) {
            instance = new Logger(null);
        }
        return instance;
    }

    /**
     * Sends the records to standard output instead of the default handlers.
     */
    public void setAppendToStdout(boolean append)
    {
        if (append && stdoutHandler == null) {
            stdoutHandler = new StreamHandler(System.out, new Formatter() {
                public String format(LogRecord record)
                {
                    return record.getLevel() + ": " + formatMessage(record) + "\n";
                }
            }) {
                public synchronized void publish(LogRecord record)
                {
                    super.publish(record);
                    flush();
                }
            };
            log.addHandler(stdoutHandler);
        } else if (!append && stdoutHandler != null) {
            log.removeHandler(stdoutHandler);
            stdoutHandler = null;
        }
        log.setUseParentHandlers(!append);
    }

    public void debug(String message)
    {
        log.fine(message);
    }

    public void info(String message)
    {
        log.info(message);
    }

    public void warn(String message)
    {
        log.warning(message);
    }

    public void error(String message)
    {
        log.severe(message);
    }

    public void logCollectorEntryInformation()
    {
        info("Collector " + collector.getClass().getName() + ", release " + collector.getReleaseNumber()
             + ". " + collector.getDescription());
    }

    public void logResultMessages(Message[] messages)
    {
        for (int i = 0; i < messages.length; i++) {
            info("Result message " + messages[i].getName() + ": " + messages[i].getDataVector().size() + " rows");
        }
    }
}
