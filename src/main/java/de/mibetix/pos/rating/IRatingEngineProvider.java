/*
 * Lets a component hand out its PosRatingEngine instance.
 */
package de.mibetix.pos.rating;

public interface IRatingEngineProvider {

  PosRatingEngine getRatingEngine();
}
