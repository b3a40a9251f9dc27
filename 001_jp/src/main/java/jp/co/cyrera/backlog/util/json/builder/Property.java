/*
 * Holds the member name that RecursiveProperty and TextProperty write before their value.
 */
package jp.co.cyrera.backlog.util.json.builder;

public abstract class Property
    extends JsonBuilder {

  protected String name;

  public Property(String name) {
    this.name = name;
  }
}
