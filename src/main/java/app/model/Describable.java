/*
 * Defines one contract: an object returns a text description of itself.
 */
package app.model;

public interface Describable {
  /**
   * Returns a description of this object.
   *
   * @return a description
   */
  String describe();
}
