package validation;

import java.util.Arrays;
import java.util.List;

/**
 * Order status sets. Offered: 1, 5, 50. Taken by the driver: 2 confirmed, 10 client told the
 * arrival time, 3 on place, 11 client told of the arrival, 60 timed, 51-55 pre-order stages, 87
 * review; started: 4 trip, 7 paid waiting. Closed: 95 taken off the driver, 100 completed.
 */
public class OrderValidator {
    private static final List<Integer> STARTED = Arrays.asList(4, 7);
    private static final List<Integer> ACCEPTED = Arrays.asList(2, 3, 4, 7, 10, 11, 51, 52, 53, 54, 55, 60, 87);
    private static final List<Integer> CANCELLED = Arrays.asList(95);
    private static final List<Integer> CLOSED = Arrays.asList(95, 100);

    public static boolean isStarted(Integer status) {
        return STARTED.contains(status);
    }

    /**
     * Taken by the driver, the dispatcher's confirmation pending: the first status after the
     * driver's answer.
     */
    public static boolean isPending(Integer status) {
        return Integer.valueOf(2).equals(status);
    }

    public static boolean isAccepted(Integer status) {
        return ACCEPTED.contains(status);
    }

    /**
     * An order the driver has taken; an offer still waiting for an answer is not valid.
     */
    public static boolean isValid(Integer status) {
        return isAccepted(status);
    }

    public static boolean isInvalid(Integer status) {
        return !isValid(status);
    }

    public static boolean isCancelled(Integer status) {
        return CANCELLED.contains(status);
    }

    public static boolean isFinal(Integer status) {
        return CLOSED.contains(status);
    }

    public static boolean isClosed(Integer status) {
        return isFinal(status);
    }
}
