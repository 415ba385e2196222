/*
 * Declares an abstract class with no members of its own.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

public abstract class ServiceBase {
}
