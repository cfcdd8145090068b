/*
 * Type with no methods; PosRatingEngine takes one in its constructor.
 */
package de.mibetix.pos.rating;

public interface IServletProvider {
}
