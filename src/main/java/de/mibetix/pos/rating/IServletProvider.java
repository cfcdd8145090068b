package de.mibetix.pos.rating;

// the servlet that a rating engine belongs to
public interface IServletProvider {
}
