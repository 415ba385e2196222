/*
 * Receives each parsed SkatCommand through a single onCommand call.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;

public interface SkatCommandListener  {

    void onCommand(SkatCommand command);
}
