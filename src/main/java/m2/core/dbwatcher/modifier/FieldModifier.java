/*
 * Contract for turning a field value into a derived string value.
 */
package m2.core.dbwatcher.modifier;

public interface FieldModifier {
    public String modify(String original);
}
