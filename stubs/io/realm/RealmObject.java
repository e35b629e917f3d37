// Stand-in for Realm Java's RealmObject, the base of the app's model classes.
package io.realm;

/**
 * Empty here, unlike Realm's RealmObject, which has methods such as isValid and deleteFromRealm.
 */
public abstract class RealmObject {
}
