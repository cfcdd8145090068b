/*
 * Supplies the current CRS session string to components that need it.
 */
package de.mibetix.pos.interfaces;

public interface ICRSSessionProvider {

  String getCRSSession();
}
