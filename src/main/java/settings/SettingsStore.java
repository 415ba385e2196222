package settings;

/**
 * The type of SkatService's settings field; nothing holds or reads settings through it.
 */
public class SettingsStore {
}
