package app.notification;

/**
 * Ids of notification channels that earlier versions created and this one no longer uses; they are
 * deleted before the current channels are created.
 */
public class ChannelIds {
    public static final String[] obsoleteChannelIds = {};
}
