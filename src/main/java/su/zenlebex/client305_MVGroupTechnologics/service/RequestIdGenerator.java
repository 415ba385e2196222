package su.zenlebex.client305_MVGroupTechnologics.service;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives the service's own requests their ids (sendCommand with an id). An id is the command's
 * name, '-' and a running number, so it never equals one of SkatConnection's plain-number
 * request ids and a reply cannot reach another request's callback.
 */
public class RequestIdGenerator {
    private final AtomicLong ids = new AtomicLong(0);

    public String nextId(String command) {
        return command + "-" + ids.incrementAndGet();
    }
}
