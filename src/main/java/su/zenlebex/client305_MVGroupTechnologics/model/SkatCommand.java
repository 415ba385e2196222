package su.zenlebex.client305_MVGroupTechnologics.model;

import java.util.Arrays;
import java.util.List;

/**
 * One line from the dispatch server, split on every ';': {@code NAME;arg;arg…}. A reply to a
 * request sent with an id starts with an empty field and the id: {@code ;<id>;NAME;arg…}, where
 * NAME is the request's command and the first argument its result. A reply whose NAME is ERR
 * carries an error: {@code ;<id>;ERR;<code>;<arg>…}.
 */
public class SkatCommand {
    /**
     * An ERR command's code and the arguments after it.
     */
    public static class ServerError {
        public final String code;
        public final List<String> message;

        ServerError(String code, List<String> message) {
            this.code = code;
            this.message = message;
        }
    }

    private final String name;
    private final String id;
    private final List<String> args;

    public SkatCommand(String line) {
        List<String> fields = Arrays.asList(line.split(";", -1));
        if (fields.size() > 2 && fields.get(0).isEmpty()) {
            id = fields.get(1).isEmpty() ? null : fields.get(1);
            fields = fields.subList(2, fields.size());
        } else {
            id = null;
        }
        name = fields.get(0);
        args = fields.subList(1, fields.size());
    }

    public boolean is(String name) {
        return this.name.equals(name);
    }

    public boolean isCommand(String name) {
        return is(name);
    }

    public List<String> getArgs() {
        return args;
    }

    public List<String> getParams() {
        return args;
    }

    /**
     * @return the id of the request this command answers, or null
     */
    public String getId() {
        return id;
    }

    public String getRequestId() {
        return id;
    }

    /**
     * @return the error an ERR command carries, else null
     */
    public ServerError getError() {
        return is("ERR") ? new ServerError(args.get(0), args.subList(1, args.size())) : null;
    }
}
