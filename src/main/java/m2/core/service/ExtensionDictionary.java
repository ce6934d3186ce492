/*
 * An empty interface that declares no methods.
 */
package m2.core.service;

public interface ExtensionDictionary {
}
